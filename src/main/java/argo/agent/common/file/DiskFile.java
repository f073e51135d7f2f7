package argo.agent.common.file;

import argo.agent.common.protocol.AMPObject;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * A file carried over the protocol. On the agent an uploaded file sits in a temporary file that is
 * deleted after the call unless the handler moved it with renameTo.
 */
public class DiskFile implements AMPObject {

	private final String originalFileName;
	private File file;
	private boolean newFile;
	private boolean renamed;

	public DiskFile(String originalFileName, File file) {
		this(originalFileName, file, false);
	}

	public DiskFile(String originalFileName, File file, boolean isNewFile) {
		this.originalFileName = originalFileName;
		this.file = file;
		this.newFile = isNewFile;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public File getFile() {
		return file;
	}

	public boolean isNewFile() {
		return newFile;
	}

	public boolean isRenamed() {
		return renamed;
	}

	/**
	 * Moves the file to dest, so that it is kept after the call.
	 */
	public boolean renameTo(File dest) {
		// moveFile renames where it can and copies otherwise, making dest's folders as needed.
		dest.delete();
		try {
			FileUtils.moveFile(file, dest);
		} catch (IOException e) {
			return false;
		}
		file = dest;
		renamed = true;
		return true;
	}

	public boolean deleteFile() {
		return file != null && file.delete();
	}

	@Override
	public String toString() {
		return "DiskFile[" + originalFileName + " : " + file + "]";
	}
}
