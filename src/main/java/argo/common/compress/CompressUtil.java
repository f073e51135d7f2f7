/*
 * Writes a file or directory tree into one gzip-compressed tar, and unpacks a zip or tar.gz into a
 * directory. compress walks the tree depth first, writing each directory as an entry before its
 * children. extract reads entries one after another and recreates them under the destination.
 */
package argo.common.compress;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * Archives and unpacks files. For extract, the type "zip" means a zip archive, "gz" a gzip-compressed tar.
 */
public class CompressUtil {

	/**
	 * Archives the file or directory src into target as a gzip-compressed tar whose entries start
	 * with src's own name.
	 */
	public static void compress(String src, String target, String type, boolean includeBaseDir) throws IOException {
		File source = new File(src);
		TarArchiveOutputStream tos = new TarArchiveOutputStream(new GzipCompressorOutputStream(new BufferedOutputStream(new FileOutputStream(target))));
		// POSIX long-file mode lets entry names longer than the basic tar name field be written
		// instead of failing.
		tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
		try {
			add(tos, source, source.getName());
			// finish writes the closing records of the tar before the stream is closed.
			tos.finish();
		} finally {
			tos.close();
		}
	}

	private static void add(TarArchiveOutputStream tos, File file, String name) throws IOException {
		tos.putArchiveEntry(tos.createArchiveEntry(file, name));
		// Only regular files carry content, and a directory's entry is closed before its children,
		// because tar entries are written one after another; a directory "logs" holding "a.txt"
		// gives the entries "logs" and "logs/a.txt".
		if (file.isFile()) {
			Files.copy(file.toPath(), tos);
		}
		tos.closeArchiveEntry();
		// listFiles returns null for a regular file, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				add(tos, child, name + "/" + child.getName());
			}
		}
	}

	/**
	 * Unpacks archive (a zip, or else a tar.gz) into the directory dest.
	 */
	public static void extract(String archive, String dest, String type) throws IOException {
		File destDir = new File(dest);
		destDir.mkdirs();
		InputStream in = new BufferedInputStream(new FileInputStream(archive));
		// Any type other than "zip" is read as a tar.gz.
		try (ArchiveInputStream<?> ais = "zip".equals(type) ? new ZipArchiveInputStream(in)
				: new TarArchiveInputStream(new GzipCompressorInputStream(in))) {
			for (ArchiveEntry entry = ais.getNextEntry(); entry != null; entry = ais.getNextEntry()) {
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are created here because an archive may list a file without
					// listing its directories first.
					file.getParentFile().mkdirs();
					// The copy reads the current entry to its end, and an existing file of the
					// same name is replaced.
					Files.copy(ais, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
