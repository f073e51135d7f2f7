/*
 * Snapshots, restores and manages versions of a server's template files, and reads or edits the
 * log output settings in the server's bin/setenv script. A version string is derived from the
 * files under the server home that match the comma-separated includeFiles patterns: the server
 * name, the newest modification time and the summed file size, the last two in hex. Snapshots are
 * zip files named after that string in the versions directory. Download builds the zip only when
 * none exists yet for the current string. Upload and restoreVersion back up and delete the
 * matching files, unzip over the server home, and copy the backups back if extraction throws an
 * IOException.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.env.Environment;
import argo.agent.common.exception.RuntimeAgentException;
import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;
import argo.common.util.FileUtil;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.FileBackupUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ServerTemplateHandler {
	private static final String ARCHIVE_DIR_NAME = "versions";
	private static final String BACKUP_DIR_NAME = "temp";
	/**
	 * Skipped only when they sit directly under the server home while listing, so snapshots,
	 * backups and history never end up inside a template.
	 */
	private static final String[] MANAGED_DIR_LIST = new String[] { ARCHIVE_DIR_NAME, BACKUP_DIR_NAME, "history", "snapshot", "license" };

	@RequestHandler("/serverTemplate/download")
	public DiskFile downloadServerTemplate(MessageMap param) {
		String serverName = param.getString("serverName");
		// A missing key counts as false, so old zips are kept unless the caller asks otherwise.
		boolean deleteOldFiles = param.containsKey("deleteOldFiles") && param.getBoolean("deleteOldFiles");
		
		File serverHome = new File(ArgoServerUtil.getArgoServer(serverName).getPath());
		File archiveDir = new File(serverHome, ARCHIVE_DIR_NAME);
		
		List<File> files = listFiles(serverHome, getIncludeFileRegularExpression(param), param);
		// The same file set gives the same string, so an existing zip with this name is returned
		// as is, without compressing again.
		String templateVersion = retrieveServerTemplateCurrentVersion(serverHome.getName(), files);
		File zipFile = new File(archiveDir, templateVersion + ".zip");
		boolean isNewFile = false;
		
		if(!zipFile.exists()) {
			// The meta file is written before compressing so the zip carries its own version. A
			// pattern may already have listed it, so it is added only when absent, which keeps it
			// to one zip entry.
			File metaFile = new File(serverHome, "lena-template.ver");
			FileUtil.writeStringToFile(metaFile, templateVersion);
			if(!files.contains(metaFile)) {
				files.add(metaFile);
			}
			
			compressFiles(serverHome, zipFile, files, false);
			isNewFile = true;
			
			// Runs only after a new zip was built. It removes every other zip whose name starts
			// with the server name, and a file that cannot be deleted is simply left.
			if(deleteOldFiles) {
				for(File f : archiveDir.listFiles()) {
					if(!f.getAbsolutePath().equals(zipFile.getAbsolutePath()) && f.getName().endsWith(".zip") && f.getName().startsWith(serverName)) {
						try {
							f.delete();
						} catch(Exception e) {}
					}
				}
			}
		}
		
		// The third argument tells the caller whether the zip was built during this call.
		return new DiskFile(zipFile.getName(), zipFile, isNewFile);
	}

	@RequestHandler("/serverTemplate/downloadSnapshot")
	public DiskFile downloadServerTemplateVersion(MessageMap param) {
		String serverName = param.getString("serverName");
		String templateVersion = param.getString("version");
		
		File serverHome = new File(ArgoServerUtil.getArgoServer(serverName).getPath());
		File archiveDir = new File(serverHome, ARCHIVE_DIR_NAME);
		
		File zipFile = new File(archiveDir, templateVersion + ".zip");
		
		// The version comes from the request, so a value such as "../x" is refused when its
		// canonical path leaves the versions directory.
		if(!isInsideArchiveDir(archiveDir, zipFile)) {
			throw new RuntimeAgentException("Invalid version : " + templateVersion);
		}
		if(!zipFile.exists()) {
			throw new RuntimeAgentException("Version file doesn't exist.(" + zipFile.getAbsolutePath() + ")");
		}
		
		return new DiskFile(zipFile.getName(), zipFile);
	}

	private List<String> getIncludeFileRegularExpression(MessageMap param) {
		String includeFile = param.getString("includeFiles");
		// With no includeFiles there are no patterns and no files match, so the version of the
		// empty set is "<serverName>-0-0".
		String[] includeFiles = (includeFile == null) ? new String[0] : includeFile.split(",");
		
		return convertFileNameFilterExpression(Arrays.asList(includeFiles));
	}

	@RequestHandler("/serverTemplate/upload")
	public MessageMap uploadServerTemplateCurrentVersion(MessageMap param, DiskFile diskFile) {
		MessageMap response = new MessageMap();
		String serverName = param.getString("serverName");
		File serverHome = new File(ArgoServerUtil.getArgoServer(serverName).getPath());
		boolean isTest = param.getBoolean("isTest");
		
		List<String> fileNameRegExp = getIncludeFileRegularExpression(param);
		// Passing true deletes the uploaded zip after the restore, whether it succeeded or not.
		restoreTo(serverHome, diskFile.getFile(), true, fileNameRegExp, response);
		
		if(isTest) {
			File setenvFile = new File(serverHome, "bin/setenv." + (Environment.isWindows() ? "bat" : "sh"));
			// The old timestamp is put back after rewriting, so this edit does not move the
			// newest-modified time that feeds the version string.
			long lastModified = setenvFile.lastModified();
			String setenvContents = FileUtil.readFileToString(setenvFile);
			// Blanks the container id up to the last quote on its line, e.g. -Dcontainer.id=abc"
			// becomes -Dcontainer.id=".
			setenvContents = setenvContents.replaceAll("-Dcontainer.id=.+\"", "-Dcontainer.id=\"");
			if(setenvContents.indexOf("LOG_OUTPUT=console") > 0) {
				setenvContents = setenvContents.replaceAll("LOG_OUTPUT=console", "LOG_OUTPUT=file");
			}
			
			FileUtil.writeStringToFile(setenvFile, setenvContents);
			setenvFile.setLastModified(lastModified);
		}
		
		return response;
	}

	@RequestHandler("/serverTemplate/updateLogOutputEnv")
	public MessageMap updateLogOutputEnv(MessageMap param) {
		MessageMap response = new MessageMap();
		response.putBoolean("success", false);
		
		String logOutput = param.getString("logOutput");
		String serverName = param.getString("serverName");
		File serverHome = new File(ArgoServerUtil.getArgoServer(serverName).getPath());
		
		File setenvFile = new File(serverHome, "bin/setenv." + (param.getBoolean("isWindows") ? "bat" : "sh") );
		String setenvContents = FileUtil.readFileToString(setenvFile);

		// Every LOG_OUTPUT assignment is replaced. success stays false when none is found, but the
		// file is still written back.
		Pattern pattern = Pattern.compile("LOG_OUTPUT=[a-zA-Z0-9\\.-]*");
		Matcher matcher = pattern.matcher(setenvContents);
		if(matcher.find()) {
			setenvContents = matcher.replaceAll("LOG_OUTPUT=" + logOutput);
			response.putString("logOutput", logOutput);
			response.putBoolean("success", true);
		}

		// For console output the GC log option line is commented out, with # for the shell script
		// and rem for the batch file. Any other value restores both lines.
		if(logOutput.equals("console")) {
			Pattern p = Pattern.compile("CATALINA_OPTS=\\\" \\$\\{CATALINA_OPTS\\} -Xloggc");		
			Matcher m = p.matcher(setenvContents);
			if(m.find()) {
				setenvContents = m.replaceAll("#CATALINA_OPTS=\\\" \\$\\{CATALINA_OPTS\\} -Xloggc");
			}
			Pattern pw = Pattern.compile("set \\\"CATALINA_OPTS=%CATALINA_OPTS% -Xloggc");
			Matcher mw = pw.matcher(setenvContents);
			if(mw.find()) {
				setenvContents = mw.replaceAll("rem set \\\"CATALINA_OPTS=%CATALINA_OPTS% -Xloggc");
			}
		} else {
			// #+ strips any number of leading hashes, so a line commented twice is restored too.
			Pattern p = Pattern.compile("#+CATALINA_OPTS=\\\" \\$\\{CATALINA_OPTS\\} -Xloggc");
			Matcher m = p.matcher(setenvContents);
			if(m.find()) {
				setenvContents = m.replaceAll("CATALINA_OPTS=\\\" \\$\\{CATALINA_OPTS\\} -Xloggc");
			}
			// Drops the date suffix from the GC log name, e.g. gc_${INST_NAME}.${DATE} becomes
			// gc_${INST_NAME}.
			p = Pattern.compile("gc_\\$\\{INST_NAME\\}.\\$\\{DATE\\}");
			m = p.matcher(setenvContents);
			if(m.find()) {
				setenvContents = m.replaceAll("gc_\\$\\{INST_NAME\\}");
			}
			Pattern pw = Pattern.compile("rem set \\\"CATALINA_OPTS=%CATALINA_OPTS% -Xloggc");
			Matcher mw = pw.matcher(setenvContents);
			if(mw.find()) {
				setenvContents = mw.replaceAll("set \\\"CATALINA_OPTS=%CATALINA_OPTS% -Xloggc");
			}
			pw = Pattern.compile("gc_%INST_NAME%.%DATETIME%");
			mw = pw.matcher(setenvContents);
			if(mw.find()) {
				setenvContents = mw.replaceAll("gc_%INST_NAME%");
			}
		}
		
		FileUtil.writeStringToFile(setenvFile, setenvContents);
		
		return response;
	}
	
	@RequestHandler("/serverTemplate/retrieveLogOutputEnv")
	public MessageMap retrieveLogOutputEnv(MessageMap param) {
		MessageMap response = new MessageMap();
		response.putBoolean("exists", false);
		
		// Reported when setenv has no LOG_OUTPUT assignment.
		String logOutput = "file";
		String serverName = param.getString("serverName");
		File serverHome = new File(ArgoServerUtil.getArgoServer(serverName).getPath());
		
		File setenvFile = new File(serverHome, "bin/setenv." + (param.getBoolean("isWindows") ? "bat" : "sh") );

		String setenvContents = FileUtil.readFileToString(setenvFile);

		Pattern pattern = Pattern.compile("LOG_OUTPUT=[a-zA-Z0-9\\.-]*");
		Matcher matcher = pattern.matcher(setenvContents);
		if(matcher.find()) {
			// Only the first match is used, e.g. "LOG_OUTPUT=console" gives "console".
			logOutput = matcher.group(0);
			logOutput = logOutput.substring(logOutput.indexOf('=') + 1);
		}

		response.putString("logOutput", logOutput);
		
		return response;
	}
	
	@RequestHandler("/serverTemplate/restoreVersion")
	public MessageMap restoreVersion(MessageMap param) {
		String serverName = param.getString("serverName");
		String version = param.getString("templateVersion");
		
		List<String> fileNameRegExp = getIncludeFileRegularExpression(param);
		
		MessageMap response = new MessageMap();
		
		String currentVersion = retrieveServerTemplateCurrentVersion(param);
		// When the requested version matches the current file set, no files are touched and the
		// response carries neither message nor failMessage.
		if(currentVersion.endsWith(version)) {
			return response;
		}
		
		File serverHome = new File(ArgoServerUtil.getArgoServer(serverName).getPath());
		File archiveDir = new File(serverHome, ARCHIVE_DIR_NAME);
		
		File zipFile = new File(archiveDir, version + ".zip");
		
		if(!isInsideArchiveDir(archiveDir, zipFile)) {
			response.putString("failMessage", "Invalid version : " + version);
		} else if(zipFile.exists()) {
			restoreTo(serverHome, zipFile, false, fileNameRegExp, response);
		} else {
			response.putString("failMessage", String.format("Version file doesn't exists. '%s'", zipFile.getName()));
		}
		
		return response;
	}
	
	private void restoreTo(File serverHome, File zipFile, boolean deleteZipFile, List<String> fileNameRegExp, MessageMap response) {
		// Each entry pairs a backup path, resolved against the server home on rollback, with the
		// original absolute path.
		List<String[]> backupFileList = new ArrayList<String[]>();
		// The files removed are the ones matching the patterns before extraction, so files absent
		// from the zip do not survive the restore.
		List<File> deleteTargetFiles = listFiles(serverHome, fileNameRegExp);
		
		for(File file : deleteTargetFiles) {
			backupAndDelete(file, serverHome, backupFileList);
		}
		
		try {
			List<File> fileList = decompressFiles(zipFile, serverHome, true);
			// An empty zip counts as a failure, so the deleted files are copied back from their
			// backups.
			if(fileList.isEmpty()) {
				throw new IOException("No file in " + zipFile.getName());
			}
			
			// Reads the meta file that was just extracted. Each file newer than its recorded time
			// is clamped to it, and the newest non-meta file is set to exactly that time. Listing
			// the same files again then yields the same hex time part of the version.
			long lastModified = getVersionLastModified(serverHome);
			if(lastModified > 0) {
				File latestFile = null;
				for(File f : fileList) {
					if((latestFile == null) || (latestFile.lastModified() < f.lastModified())) {
						if(!f.getName().equals("lena-template.ver")) {
							latestFile = f;
						}
					}
					
					if(f.lastModified() > lastModified) {
						f.setLastModified(lastModified);
					}
				}
				if(latestFile != null) {
					latestFile.setLastModified(lastModified);
				}
			}
			
			response.putString("message", "Upload Successful!");
		} catch (IOException e) {
			// restore the files that were backed up before deletion
			for(String[] backupHistory : backupFileList) {
				// Copies each backup back to its original path. Files that extraction already
				// wrote and that have no backup are left in place.
				File backupFile = new File(serverHome, backupHistory[0]);
				FileUtil.copy(backupFile, new File(backupHistory[1]));
			}
			
			response.putString("failMessage", String.format("Error occured while decompress file '%s'", zipFile.getName()));
		}
		
		// The uploaded zip is removed whatever the outcome. Archived zips are passed with false
		// and kept.
		if(deleteZipFile) {
			zipFile.delete();
		}
	}

	private long getVersionLastModified(File serverHome) {
		File metaFile = new File(serverHome, "lena-template.ver");
		if(!metaFile.exists()) {
			// -1 skips the timestamp alignment in restoreTo.
			return -1;
		}
		
		// version format: <serverName>-<lastModified hex>-<totalLength hex>
		String[] contents = FileUtil.readFileToString(metaFile).split("-");
		// The second-to-last part is taken so server names that contain hyphens still parse, e.g.
		// "my-srv-18c-2a" gives "18c", which is 396.
		String lastModifiedStr = contents[contents.length - 2];

		return Long.parseLong(lastModifiedStr, 16);
	}

	private void backupAndDelete(File file, File serverHome, List<String[]> backupFileList) {
		if(file.isFile()) {
			// Keeps the leading separator, e.g. "/conf/server.xml".
			String relativePath = file.getAbsolutePath().substring(serverHome.getAbsolutePath().length());		
			String backupFilePath = FileBackupUtil.createBackupFile(relativePath, "history", serverHome.getAbsolutePath());
			// When no backup path is returned, the file is still deleted below but cannot be
			// restored on failure.
			if(backupFilePath != null) {
				backupFileList.add(new String[] { backupFilePath, file.getAbsolutePath() });
			}
		} else {
			// Children are handled first, so the directory is deleted only after its contents were
			// backed up.
			for(File f : file.listFiles()) {
				backupAndDelete(f, serverHome, backupFileList);
			}
		}
		
		FileUtil.deleteFile(file.getAbsolutePath());
	}

	@SuppressWarnings("unused")
	private List<String> retrieveZipEntity(File zipFile) throws IOException {
		List<String> fileNameList = new ArrayList<String>();
		
		FileInputStream fis = null;
		ZipInputStream zis = null;
		ZipEntry zipEntry = null;
		
		try {
			fis = new FileInputStream(zipFile);
			zis = new ZipInputStream(fis);
			
			while((zipEntry = zis.getNextEntry()) != null) {
				if(!zipEntry.isDirectory()) {
					fileNameList.add(zipEntry.getName());
				}
			}
		} catch(IOException e) {
			throw e;
		} finally {
			if(zis != null) {
				try {
					zis.close();
				} catch(IOException e) {}
			}
			if(fis != null) {
				try {
					fis.close();
				} catch(IOException e) {}
			}
		}
		
		return fileNameList;
	}
	
	private List<File> decompressFiles(File zipFile, File serverHome, boolean overwrite) throws IOException {
		List<File> fileList = new ArrayList<File>();
		
		FileInputStream fis = null;
		ZipInputStream zis = null;
		ZipEntry zipEntry = null;
		
		try {
			fis = new FileInputStream(zipFile);
			zis = new ZipInputStream(fis);
			
			while((zipEntry = zis.getNextEntry()) != null) {
				String filename = zipEntry.getName();
				File file = new File(serverHome, filename);
				
				// Canonical paths stop entries such as "../x" from writing outside the server
				// home. The IOException makes restoreTo copy the backups back.
				if(!isInsideDirectory(serverHome, file)) {
					throw new IOException("Zip entry is outside of the target directory: " + filename);
				}
				
				if(zipEntry.isDirectory()) {
					file.mkdirs();
				} else {
					createFile(file, zis);
					// Set after writing, because writing the content would otherwise leave the
					// current time on the file.
					file.setLastModified(zipEntry.getTime());
					fileList.add(file);
				}
			}
		} catch(IOException e) {
			throw e;
		} finally {
			if(zis != null) {
				try {
					zis.close();
				} catch(IOException e) {}
			}
			if(fis != null) {
				try {
					fis.close();
				} catch(IOException e) {}
			}
		}
		
		return fileList;
	}

	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops "/srv/a" from accepting "/srv/ab/x".
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		
		return filePath.equals(basePath) || filePath.startsWith(basePrefix);
	}

	private static boolean isInsideArchiveDir(File archiveDir, File zipFile) {
		try {
			return isInsideDirectory(archiveDir, zipFile);
		} catch(IOException e) {
			// A path that cannot be resolved is treated as outside, so callers reject it.
			return false;
		}
	}

	private static void createFile(File file, ZipInputStream zis) throws IOException {
		// Parent directories are created here because a zip may have no directory entries.
		if(!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		
		FileOutputStream fos = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[256];
			int size = 0;

			// read returns -1 at the end of the current entry, so each call copies just one entry.
			while ((size = zis.read(buffer)) > 0) {
				fos.write(buffer, 0, size);
			}
		} catch(IOException e) {
			throw e;
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				} catch(IOException e) {}
			}
		}
	}

	/**
	 * params is not consulted. The listing depends only on the home directory and the patterns.
	 */
	private List<File> listFiles(File home, List<String> fileNameRegExp, MessageMap params) {
		return listFiles(home, fileNameRegExp);
	}

	private List<File> listFiles(File home, List<String> fileNameRegExp) {
		List<File> files = new ArrayList<File>();
		
		listFiles(home, home, files, fileNameRegExp);
		
		return files;
	}

	private void listFiles(File home, File dir, List<File> files, List<String> fileNameRegExp) {
		File[] fileList = dir.listFiles();
		
		for(File file : fileList) {
			String relativePath = file.getAbsolutePath().substring(home.getAbsolutePath().length()).replace('\\', '/');
			
			if(!file.isDirectory()) {
				// break makes a file count once even when several patterns match.
				for(String regExp : fileNameRegExp) {
					if(relativePath.matches(regExp)) {
						files.add(file);
						break;
					}
				}
			} else if(!dir.equals(home) || !Arrays.asList(MANAGED_DIR_LIST).contains(file.getName())) {
				listFiles(home, file, files, fileNameRegExp);
			}
		}
	}

	@RequestHandler("/serverTemplate/currentVersion")
	public MessageMap retrieveCurrentVersion(MessageMap param) {
		MessageMap resultMap = new MessageMap();
		// Computed from the files as they are now. No zip is created.
		resultMap.putString("currentVersion", retrieveServerTemplateCurrentVersion(param));
		
		return resultMap;
	}

	private String retrieveServerTemplateCurrentVersion(MessageMap param) {
		String serverName = param.getString("serverName");
		String serverHome = ArgoServerUtil.getArgoServer(serverName).getPath();
		
		File templateHome = new File(serverHome);
		
		List<File> files = listFiles(templateHome, getIncludeFileRegularExpression(param), param);
		
		return retrieveServerTemplateCurrentVersion(serverName, files);
	}

	private String retrieveServerTemplateCurrentVersion(String serverName, List<File> files) {
		long lastModified = 0;
		long totalLength = 0;
		
		for(File f : files) {
			// Independent of file order. For example, mtimes 0x18c and 0x100 with sizes 30 and 12
			// give "srv-18c-2a", since 30+12=42=0x2a.
			lastModified = Math.max(lastModified, f.lastModified());
			totalLength += f.length();
		}
		
		return String.format("%s-%s-%s", serverName, Long.toHexString(lastModified), Long.toHexString(totalLength));		
	}

	private List<String> convertFileNameFilterExpression(List<String> inputs) {
		List<String> regExps = new ArrayList<String>();
		
		for(String input : inputs) {
			regExps.add("^" + input.replaceAll("\\.", "\\.").replaceAll("\\*", ".*") + "$");
		}
		
		return regExps;
	}

	private void compressFiles(File rootOfPath, File zipFile, List<File> files, boolean overwrite) {
		if(!zipFile.getParentFile().exists()) {
			zipFile.getParentFile().mkdir();
		}
		
		// An existing zip is left untouched unless overwrite is set.
		if(zipFile.exists() && !overwrite) {
			return;
		}

		byte[] buf = new byte[1024];
		ZipOutputStream outputStream = null;
		FileInputStream fileInputStream = null;
		boolean completed = false;

		try {
			outputStream = new ZipOutputStream(new FileOutputStream(zipFile));

			for(File file : files) {
				fileInputStream = new FileInputStream(file);
				// The name is relative with no leading separator and uses forward slashes. For
				// example, <home>/conf/server.xml becomes "conf/server.xml", which decompressFiles
				// resolves under the server home.
				ZipEntry entry = new ZipEntry(file.getAbsolutePath().substring(rootOfPath.getAbsolutePath().length() + 1).replace('\\', '/'));
				// Keeping the file's time lets extraction bring back the original timestamps that
				// the version string depends on.
				entry.setTime(file.lastModified());
				
				outputStream.putNextEntry(entry);
				
				int length = 0;
				while((length = fileInputStream.read(buf)) > 0) {
					outputStream.write(buf, 0, length);
				}
				
				outputStream.closeEntry();
				fileInputStream.close();
			}
			
			outputStream.close();
			// Without this flag the finally block deletes the partial zip. Otherwise download
			// would later find it by name and return it as a finished version.
			completed = true;
		} catch(IOException e) {
			throw new RuntimeAgentException("Fail to compress the template files.(" + e.getMessage() + ")", e);
		} finally {
			try {
				outputStream.closeEntry();
				outputStream.close();
			} catch(IOException e) {}
			if(!completed) {
				zipFile.delete();
			}
		}
	}

	@RequestHandler("/serverTemplate/retreiveVersionList")
	public MessageMap retrieveVersionList(MessageMap param) {
		MessageMap response = new MessageMap();
		List<MessageMap> snapshotList = new ArrayList<MessageMap>();
		
		String serverName = param.getString("serverName");
		File serverHome = new File(ArgoServerUtil.getArgoServer(serverName).getPath());
		File archiveDir = new File(serverHome, ARCHIVE_DIR_NAME);
		// The directory is created so that listFiles has a directory to list.
		if(!archiveDir.exists()) {
			archiveDir.mkdirs();
		}
		
		for(File f : archiveDir.listFiles()) {
			String fileName = f.getName();
			// Only zips named with this server's prefix are listed. The version is the name
			// without ".zip", and createdAt is the zip's modification time.
			if(fileName.endsWith(".zip") && fileName.startsWith(serverName)) {
				MessageMap map = new MessageMap();
				map.putString("templateVersion", fileName.substring(0, fileName.lastIndexOf('.')));
				map.putLong("createdAt", f.lastModified());
				snapshotList.add(map);
			}
		}
			
		response.putMessageMapList("versionList", snapshotList);
	
		return response;
	}

	@RequestHandler("/serverTemplate/retreiveVersion")
	public MessageMap retrieveVersion(MessageMap param) {
		String serverName = param.getString("serverName");
		String version = param.getString("templateVersion");
		
		MessageMap response = new MessageMap();
		
		File serverHome = new File(ArgoServerUtil.getArgoServer(serverName).getPath());
		File archiveDir = new File(serverHome, ARCHIVE_DIR_NAME);
		
		File zipFile = new File(archiveDir, version + ".zip");
		
		// Uses the same containment check as downloadSnapshot before reading any details.
		if(!isInsideArchiveDir(archiveDir, zipFile)) {
			response.putString("failMessage", "Invalid version : " + version);
		} else if(zipFile.exists()) {
			response.putString("templateVersion", version);
			response.putLong("createdAt", zipFile.lastModified());
		} else {
			response.putString("failMessage", "File doesn't exist. (" + zipFile.getAbsolutePath() + ")");
		}
		
		return response;
	}

	@RequestHandler("/serverTemplate/deleteVersion")
	public MessageMap deleteVersion(MessageMap param) {
		String serverName = param.getString("serverName");
		String version = param.getString("templateVersion");
		
		MessageMap response = new MessageMap();
		
		File serverHome = new File(ArgoServerUtil.getArgoServer(serverName).getPath());
		File archiveDir = new File(serverHome, ARCHIVE_DIR_NAME);
		
		File zipFile = new File(archiveDir, version + ".zip");
		
		if(!isInsideArchiveDir(archiveDir, zipFile)) {
			response.putString("failMessage", "Invalid version : " + version);
			return response;
		}
		if(zipFile.exists()) {
			zipFile.delete();
		}
		
		// Reported even when no zip existed for that version.
		response.putString("message", String.format("File %s deleted", zipFile.getName()));
		
		return response;
	}
	
	@RequestHandler("/serverTemplate/checkVersionExists")
	public MessageMap checkVersionExists(MessageMap param) {
		String serverName = param.getString("serverName");
		String version = param.getString("templateVersion");
		
		MessageMap response = new MessageMap();
		
		File serverHome = new File(ArgoServerUtil.getArgoServer(serverName).getPath());
		File archiveDir = new File(serverHome, ARCHIVE_DIR_NAME);
		
		File zipFile = new File(archiveDir, version + ".zip");
		
		if(!isInsideArchiveDir(archiveDir, zipFile)) {
			response.putString("failMessage", "Invalid version : " + version);
			return response;
		}
		response.putBoolean("versionExists", zipFile.exists());
		
		return response;
	}
}
