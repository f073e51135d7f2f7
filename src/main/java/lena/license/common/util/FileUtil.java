/*
 * Small file helpers: an existence check that answers false for a null path, and a close that
 * accepts null.
 */
package lena.license.common.util;

import java.io.Closeable;
import java.io.File;

import org.apache.commons.io.IOUtils;

public class FileUtil {

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Closes quietly; null is ignored.
	 */
	public static void close(Closeable closeable) {
		IOUtils.closeQuietly(closeable);
	}
}
