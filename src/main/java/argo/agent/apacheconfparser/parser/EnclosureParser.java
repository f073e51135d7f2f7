package argo.agent.apacheconfparser.parser;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Finds enclosures in an Apache httpd configuration.
 */
public class EnclosureParser extends Parser {

	public EnclosureParser(String rootConfFile, String serverRoot) throws IOException {
		super(rootConfFile, serverRoot);
	}

	/**
	 * The enclosures of the type (ignoring case), at any depth, in document order; empty when none.
	 * Without includeVHosts, VirtualHost enclosures and those inside them are left out.
	 */
	public Enclosure[] getEnclosure(String type, boolean includeVHosts) {
		return find(root, Enclosure.class, type, includeVHosts, new ArrayList<Enclosure>()).toArray(new Enclosure[0]);
	}

}
