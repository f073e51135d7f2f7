package argo.node.agent.server.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers of the agent's handlers, status validators and counters.
 */
public class FileUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileUtil.class);

	/**
	 * Reads the whole file. A read failure is thrown unchecked.
	 */
	public static byte[] readAll(File file) {
		return argo.common.util.FileUtil.readAll(file);
	}

	/**
	 * Joins the parts with the platform separator.
	 */
	public static String getConcatPath(String... paths) {
		return Paths.get(paths[0], Arrays.copyOfRange(paths, 1, paths.length)).toString();
	}

	/**
	 * Closes quietly; null is allowed.
	 */
	public static void close(Closeable closeable) {
		IOUtils.closeQuietly(closeable);
	}

	/**
	 * Copies src over dest, keeping src's last-modified time.
	 * 
	 * @return false when the copy failed
	 */
	public static boolean copyFile(File src, File dest) {
		try {
			FileUtils.copyFile(src, dest);
			return true;
		} catch (IOException e) {
			LOGGER.error("Fail to copy " + src + " to " + dest, e);
			return false;
		}
	}

	public static boolean copyFile(String src, String dest) {
		return copyFile(new File(src), new File(dest));
	}

	/**
	 * Loads a properties file. A missing or unreadable file gives empty properties.
	 */
	public static Properties readProperties(File file) {
		Properties properties = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				LOGGER.error("Fail to read " + file, e);
			}
		}
		return properties;
	}

	public static void writeProperties(File file, Properties properties) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
	}

	/**
	 * Appends the line and a line separator, creating the file if needed.
	 */
	public static void append(String path, String line) throws IOException {
		FileUtils.writeStringToFile(new File(path), line + System.lineSeparator(), Charset.defaultCharset(), true);
	}

}
