package argo.agent.apacheconfparser.parser;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Finds directives in an Apache httpd configuration.
 */
public class DirectiveParser extends Parser {

	public DirectiveParser(String rootConfFile, String serverRoot) throws IOException {
		super(rootConfFile, serverRoot);
	}

	/**
	 * The directives of the type (ignoring case), at any depth, in document order; empty when none.
	 * Without includeVHosts, those inside VirtualHost enclosures are left out.
	 */
	public Directive[] getDirective(String type, boolean includeVHosts) {
		return find(root, Directive.class, type, includeVHosts, new ArrayList<Directive>()).toArray(new Directive[0]);
	}

}
