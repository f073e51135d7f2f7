package argo.agent.apacheconfparser.global;

/**
 * Constants of the Apache httpd configuration parser.
 */
public class Const {

	/** The separator written between rendered configuration lines. */
	public static final String newLine = System.getProperty("line.separator");

}
