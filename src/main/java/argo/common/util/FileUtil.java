package argo.common.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * File helpers of the handlers. Text is read and written in the platform charset, as the
 * handlers' own readers and writers do.
 */
public class FileUtil {

	public static void close(Closeable c) {
		IOUtils.closeQuietly(c);
	}

	/**
	 * @throws UncheckedIOException when the file cannot be read
	 */
	public static byte[] readAll(File file) {
		try {
			return FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The name without its directory part.
	 */
	public static String getFileName(String path) {
		return FilenameUtils.getName(path);
	}

	/**
	 * The entries of dir, or null when it is not a readable directory.
	 */
	public static File[] getDirList(String dir) {
		return new File(dir).listFiles();
	}

	public static String makeFilePath(String dir, String name) {
		return new File(dir, name).getPath();
	}

	/**
	 * @throws UncheckedIOException when the file cannot be read
	 */
	public static String readFileToString(File file) {
		try {
			return loadText(file.getPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String loadText(String path) throws IOException {
		return FileUtils.readFileToString(new File(path), Charset.defaultCharset());
	}

	/**
	 * The file's text; empty (never null) when it cannot be read.
	 */
	public static StringBuffer readString(String dir, String name) {
		try {
			return new StringBuffer(loadText(new File(dir, name).getPath()));
		} catch (IOException e) {
			return new StringBuffer();
		}
	}

	/**
	 * Replaces the file's content, creating missing parent directories.
	 *
	 * @throws UncheckedIOException when the file cannot be written
	 */
	public static void writeStringToFile(File file, String text) {
		try {
			fileWrite(file.getPath(), text);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void fileWrite(String path, String text) throws IOException {
		FileUtils.writeStringToFile(new File(path), text, Charset.defaultCharset());
	}

	public static void fileWrite(String dir, String name, String text) throws IOException {
		fileWrite(new File(dir, name).getPath(), text);
	}

	/**
	 * @return false when the file could not be written
	 */
	public static boolean saveText(String path, String text) {
		try {
			fileWrite(path, text);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @throws UncheckedIOException when the file cannot be copied
	 */
	public static void copy(File src, File dest) {
		try {
			FileUtils.copyFile(src, dest);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 *
	 * @return false when nothing was deleted
	 */
	public static boolean deleteFile(String path) {
		return FileUtils.deleteQuietly(new File(path));
	}

	public static boolean deleteFile(String dir, String name) {
		return FileUtils.deleteQuietly(new File(dir, name));
	}

	/**
	 * Gives path, and everything under it, the mode rwxr-xr-x. Does nothing on a file system
	 * without POSIX modes (Windows).
	 */
	public static void chmod755(String path) throws IOException {
		if (!FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
			return;
		}
		try (Stream<Path> paths = Files.walk(new File(path).toPath())) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rwxr-xr-x"));
			}
		}
	}
}
