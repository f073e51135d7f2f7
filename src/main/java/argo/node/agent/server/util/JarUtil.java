package argo.node.agent.server.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Reads entries of archives (jar, war, ear). Entry names are taken with or without a leading "/".
 */
public class JarUtil {

	public static boolean isExist(File file, String entryName) throws IOException {
		try (ZipFile zip = new ZipFile(file)) {
			return getEntry(zip, entryName) != null;
		}
	}

	/**
	 * @return the entry as UTF-8 text, or null when the archive has no such entry
	 */
	public static String getContents(File file, String entryName) throws IOException {
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = getEntry(zip, entryName);
			return entry == null ? null : IOUtils.toString(zip.getInputStream(entry), StandardCharsets.UTF_8);
		}
	}

	private static ZipEntry getEntry(ZipFile zip, String entryName) {
		return zip.getEntry(entryName.startsWith("/") ? entryName.substring(1) : entryName);
	}

}
