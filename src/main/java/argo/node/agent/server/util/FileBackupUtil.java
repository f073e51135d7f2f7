package argo.node.agent.server.util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the history of a server's configuration files. A file at home-relative path
 * {@code /conf/server.xml} is copied to {@code <home>/history/conf/server.xml/server.xml_<yyyyMMddHHmmssSSS>},
 * stamped with its last-modified time, which is the layout FileHistoryHandler lists. A version
 * that is already in the history is not copied again.
 */
public class FileBackupUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileBackupUtil.class);

	/**
	 * @param relPath the file, relative to home
	 * @param historyDir the history directory, relative to home ("history" or "/history")
	 * @param home the server home
	 * @return the backup's path relative to home, with a leading "/", or null when the file is
	 *         missing or could not be copied
	 */
	public static String createBackupFile(String relPath, String historyDir, String home) {
		return createBackupFileForSync(relPath, historyDir, home).get("filePath");
	}

	/**
	 * Like createBackupFile, and also tells whether this call wrote the backup.
	 * 
	 * @return "filePath": the backup's home-relative path (absent when the file is missing or
	 *         could not be copied); "createBackup": "Y" when the backup was written now, "N" when
	 *         it was already there
	 */
	public static Map<String, String> createBackupFileForSync(String relPath, String historyDir, String home) {
		Map<String, String> result = new HashMap<String, String>();
		String path = relPath.startsWith("/") ? relPath : "/" + relPath;
		File source = new File(home + path);
		if (!source.isFile()) {
			return result;
		}
		String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(source.lastModified()));
		String backupPath = "/" + historyDir.replaceFirst("^/", "") + path + "/" + source.getName() + "_" + stamp;
		File backup = new File(home + backupPath);
		try {
			boolean create = !backup.exists();
			if (create) {
				FileUtils.copyFile(source, backup);
			}
			result.put("filePath", backupPath);
			result.put("createBackup", create ? "Y" : "N");
		} catch (IOException e) {
			LOGGER.error("Fail to create a backup of " + source, e);
		}
		return result;
	}

}
