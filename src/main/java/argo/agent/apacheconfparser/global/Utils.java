package argo.agent.apacheconfparser.global;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

/**
 * Helpers of the Apache httpd configuration parser.
 */
public class Utils {

	/**
	 * Overwrites the file with the buffer's contents.
	 */
	public static void writeStringBufferToFile(File file, StringBuffer buffer, Charset charset) throws IOException {
		FileUtils.writeStringToFile(file, buffer.toString(), charset);
	}

	/**
	 * Trims the line and collapses each run of spaces and tabs into one space.
	 */
	public static String sanitizeLineSpaces(String line) {
		return line.trim().replaceAll("[ \\t]+", " ");
	}

}
