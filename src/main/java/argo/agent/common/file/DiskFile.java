package argo.agent.common.file;

import argo.agent.common.protocol.AMPObject;

import java.io.File;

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
		if (dest.exists()) {
			dest.delete();
		}
		boolean moved = file.renameTo(dest);
		if (!moved) {
			try {
				org.apache.commons.io.FileUtils.moveFile(file, dest);
				moved = true;
			} catch (java.io.IOException e) {
				moved = false;
			}
		}
		if (moved) {
			file = dest;
			renamed = true;
		}
		return moved;
	}

	public boolean deleteFile() {
		return file != null && file.delete();
	}

	@Override
	public String toString() {
		return "DiskFile[" + originalFileName + " : " + file + "]";
	}
}
