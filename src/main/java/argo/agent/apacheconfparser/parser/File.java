package argo.agent.apacheconfparser.parser;

/**
 * A configuration file of an Apache httpd installation.
 */
@SuppressWarnings("serial")
public class File extends java.io.File {

	public File(String pathname) {
		super(pathname);
	}

	public File(java.io.File file) {
		super(file.getPath());
	}

}
