/*
 * Serves remote requests that copy server configuration files from a master server to the other
 * servers of a cluster, keep history backups of each change, and undo those changes on request.
 * The handlers form steps whose result keys feed later requests. retrieveMasterFileInfos reports
 * master time and size, retrieveFilesForUpdate turns them into per-file updateYn flags,
 * downloadFilesFromMaster reads contents and makes backups, and uploadFilesToSlave writes the
 * files and returns the backup paths. checkFileExist, restoreSync and rollbackSync later read
 * those paths from detailList. Every handler finds the server home from serverName and joins
 * request paths onto it with getConcatPath.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;
import argo.common.compress.CompressUtil;
import argo.common.util.PatternUtil;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.FileBackupUtil;
import argo.node.agent.server.util.XmlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.DirectoryScanner;
import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.XMLUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * No state is kept between calls except the constants below, so each handler works only from its
 * request and the files on disk.
 */
public class ServerClusterHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerClusterHandler.class);
	/**
	 * A millisecond timestamp that gives each uploaded archive in uploadDocBase its own temporary
	 * folder name.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	
	/**
	 * Ant include patterns for virtual-host files, relative to the server home. Scan results are
	 * turned into slash-prefixed paths such as /conf/extra/vhost/a.conf before they are compared
	 * with request paths.
	 */
	static final String[] VHOST_FILES = {
		"conf/extra/rewrite/rewrite_*.conf",
		"conf/extra/ssl/ssl_*.conf",
		"conf/extra/uriworkermap/uriworkermap_*.properties",
		"conf/extra/vhost/*.conf"
	};

	/**
	 * 파일들의 last modified 날짜와 크기를 반환한다.
	 * 
	 * @param map <b>serverName, filePath</b><br>
	 * @return <b>fileInfos, failMessage</b><br>
	 */
	@RequestHandler("/serverCluster/retrieveMasterFileInfos")
	public MessageMap retrieveMasterFileInfos(MessageMap map) {
		MessageMap resultMap = new MessageMap();
		String catalinaHome = ArgoServerUtil.getArgoServer(map.getString("serverName")).getPath();
		List<String> filePathList = map.getStringList("filePath");
		MessageMap fileInfos = new MessageMap();

		// The loop stops at the first path that is missing or is a directory. The result then
		// holds only failMessage and no fileInfos, so the caller never gets a partial list.
		for (String filePath : filePathList) {
			File file = new File(getConcatPath(catalinaHome, filePath));
			MessageMap tempMap = new MessageMap();
			tempMap.putString("filePath", filePath);

			if (file.exists() && file.isFile()) {
				tempMap.putBoolean("isValid", true);
				tempMap.putLong("lastModified", file.lastModified());
				tempMap.putLong("length", file.length());
				// Keyed by the request path exactly as given, so retrieveFilesForUpdate can find
				// the master entry with the same string.
				fileInfos.putMessageMap(filePath, tempMap);
			} else {
				tempMap.putBoolean("isValid", false);
				resultMap.putString("failMessage",
						"Error while synchronizing server config.\nThe file " + filePath + " does not exist on master server.");
				return resultMap;
			}
		}
		resultMap.putMessageMap("fileInfos", fileInfos);
		return resultMap;
	}

	/**
	 * last modified 날짜와 크기를 master와 비교하여 업데이트 할 리스트를 미리 반환한다<br>
	 * rewrite, ssl, uriworkermap, vhost 관련 파일들은 바로 덮어쓴다<br>
	 * 대상파일이 존재하지 않거나, 크기 또는 날짜가 다른경우 덮어쓴다<br>
	 * 
	 * @param map <b>filePath, serverName, masterFileInfos</b><br>
	 * @return
	 */
	@RequestHandler("/serverCluster/retrieveFilesForUpdate")
	public MessageMap retrieveFilesForUpdate(MessageMap map) {
		String catalinaHome = ArgoServerUtil.getArgoServer(map.getString("serverName")).getPath();
		List<String> filePathList = map.getStringList("filePath");
		MessageMap masterFileInfos = map.getMessageMap("masterFileInfos");
		// One entry per requested path, in request order. A local file whose path is not a key of
		// masterFileInfos gets an entry with no updateYn at all.
		List<MessageMap> filesForUpdate = new ArrayList<MessageMap>();

		for (String filePath : filePathList) {
			MessageMap temp = new MessageMap();
			temp.putString("filePath", filePath);

			File file = new File(getConcatPath(catalinaHome, filePath));

			if (file.exists() && file.isFile()) { // 대상파일이 존재하면
				long lastModified = file.lastModified();
				long length = file.length();

				if(masterFileInfos.containsKey(filePath)) { // 목록 중에 filePath가 있으면
					// 설정 파일 중 Virtual Host 관련 파일(rewrite, ssl, uriworkermap, vhost 내 파일들) 은 무조건 덮어 씌운다
					if(filePath.startsWith("/conf/extra/rewrite/rewrite_") || filePath.startsWith("/conf/extra/ssl/ssl_") || filePath.startsWith("/conf/extra/uriworkermap/uriworkermap_") || filePath.startsWith("/conf/extra/vhost/")) {
						temp.putString("updateYn", "Y");						
					} else {
						long masterLastModified = masterFileInfos.getMessageMap(filePath).getLong("lastModified");
						long masterLength = masterFileInfos.getMessageMap(filePath).getLong("length");

						// Either difference is enough. Master 1000 bytes at time T against local
						// 1000 bytes at T+1 gives Y, while equal time and size gives N. Contents
						// are never read here.
						if (lastModified != masterLastModified || length != masterLength) { // master와 현재서버의 파일 날짜와 크기 비교
							temp.putString("updateYn", "Y");
						} else {
							temp.putString("updateYn", "N");
						}
					}
				}
			} else { // 대상파일이 존재하지 않으면 바로 동기화
				temp.putString("updateYn", "Y");
			}

			filesForUpdate.add(temp);
		}
		MessageMap result = new MessageMap();
		result.putMessageMapList("filesForUpdate", filesForUpdate);
		return result;
	}

	/**
	 * master로부터 동기화할 파일을 미리 다운로드 한다<br>
	 * 
	 * @param map <b>serverName, filesForUpdate, masterFileList</b><br>
	 * @return
	 */
	@RequestHandler("/serverCluster/downloadFilesFromMaster")
	public MessageMap downloadFilesFromMaster(MessageMap map) {
		String catalinaHome = ArgoServerUtil.getArgoServer(map.getString("serverName")).getPath();
		// masterFileList is the full set of paths, so every master file gets an entry and a
		// backup, even one that no slave asked for.
		List<String> filesForUpdate = map.getStringList("filesForUpdate");
		List<String> masterFileList = map.getStringList("masterFileList");

		MessageMap result = new MessageMap();

		for (String filePath : masterFileList) {
			MessageMap temp = new MessageMap();

			// contains compares exact strings, so paths must be spelled the same in both lists.
			if (filesForUpdate.contains(filePath)) {
				File file = new File(getConcatPath(catalinaHome, filePath));

				// A path chosen for update but missing on the master is reported as downloadYn N,
				// not as a failure.
				if (file.exists() && file.isFile()) {
					temp.putLong("lastModified", file.lastModified());
					try {
						temp.putByteArray("fileContents", FileUtils.readFileToByteArray(file));
					} catch (IOException e) {
						LOGGER.error("Failed to execute handler.", e);
						// A read failure ends the whole call. Entries already put into result stay
						// there next to failMessage.
						result.putString("failMessage", "Fail to read file from master server.");
						return result;
					}
					temp.putString("downloadYn", "Y");
				} else {
					temp.putString("downloadYn", "N");
				}
			} else {
				temp.putString("downloadYn", "N");
			}

			// master 서버도 동기화 변경이력에 대한 rollback을 하기 위해 rollback 대상 백업파일 생성
			String beforeFilePath = FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
			// A null backup path stops the call at this file. Later files get neither an entry nor
			// a backup.
			if(beforeFilePath == null){
				result.putString("failMessage", "Fail to create a backup file on master server. This could not synchronize because it cannot restore later.");
				return result;
			}
			temp.putString("beforeFilePath", beforeFilePath);
			temp.putString("afterFilePath", ""); // master는 동기화 전, 후 내용이 같으므로 create 안함

			// Keyed by file path, so the caller reads each entry back with the string it sent.
			result.putMessageMap(filePath, temp);	
		}
		return result;
	}

	/**
	 * master로부터 이미 다운받은 파일 컨텐츠를 각 slave에 업데이트 한다<br>
	 * 1) 파일마다 동기화 전, 후의 백업을 생성한다<br>
	 * 2) 내용이 다른 경우에만 파일을 덮어쓴다<br>
	 * 3) 실패가 발생하면 나머지 파일들의 동기화를 중단한다<br>
	 * 4) lena-web 서버인 경우 동기화 대상에 없는 vhost 관련 파일을 삭제한다<br>
	 * 
	 * @param map <b>serverName, slaveFilesForUpdate, excludedFileList</b><br>
	 * @return
	 */
	@RequestHandler("/serverCluster/uploadFilesToSlave")
	public MessageMap uploadFilesToSlave(MessageMap map) {
		String catalinaHome = ArgoServerUtil.getArgoServer(map.getString("serverName")).getPath();

		MessageMap result = new MessageMap();
		MessageMap updateResult = new MessageMap();
		String failMessage = "";
		// Every failure below sets this to false and then leaves the file loop, so at most one
		// failMessage is ever reported.
		boolean successYn = true;
		// Set when a file is rewritten or a vhost file is deleted. A file whose bytes already
		// match leaves it false.
		boolean contentsChangeYn = false;
		
		String beforeFilePath = null; // 동기화 전 내용으로 rollback 할 수 있는 백업된 파일 경로 
		String afterFilePath = null; // 동기화 후 내용을 복원할 수 있는 백업된 파일 경로
		String beforeCreateBackup = "N";
		String afterCreateBackup = "N";

		// 1) 파일들을 동기화한다 ====================================
		List<MessageMap> slaveFilesForUpdate = map.getMessageMapList("slaveFilesForUpdate");

		for(MessageMap fileForUpdate : slaveFilesForUpdate) {
			String filePath = fileForUpdate.getString("filePath");

			MessageMap temp = new MessageMap();
			beforeFilePath = null; // a file new on the slave has no backup: not the previous file's
			beforeCreateBackup = "N";
			// The after-sync values are reset as well, so an entry never carries paths from the
			// file before it.
			afterFilePath = null;
			afterCreateBackup = "N";

			// 1.1) 동기화 전, 하나의 파일에 대한 백업을 생성한다===============================================
			Map<String, String> beforeFilePathInfo = FileBackupUtil.createBackupFileForSync(filePath, "history",
					catalinaHome);

			// A null map or missing keys leave beforeFilePath null and beforeCreateBackup N.
			// rollbackSync deletes a backup only when this flag is Y.
			if(beforeFilePathInfo != null) {
				if (beforeFilePathInfo.containsKey("filePath")) {
					beforeFilePath = beforeFilePathInfo.get("filePath");
				}
				if (beforeFilePathInfo.containsKey("createBackup")) {
					beforeCreateBackup = beforeFilePathInfo.get("createBackup");
				}
			}
			// 1.1) 끝 =======================================================================

			// 1.2) 1.1 실패에 대한 후처리
			String updateYn = fileForUpdate.getString("updateYn");
			File file = new File(getConcatPath(catalinaHome, filePath));

			// 이미 하나의 파일에 대한 백업 생성 작업에서 실패한 경우는, 모든 파일들에 대한 동기화 작업을 스킵해버린다.
			// 단 대상파일이 아직 존재하지 않는 경우는 제외
			if(file.exists() && beforeFilePath == null) {
				updateYn = "N";
				successYn = false;
				failMessage = "Fail to create history file of " + filePath + ".";
				// The break leaves no updateResult entry for this file, and no later file is
				// written or backed up.
				break;
			} else {
				// 1.2) 끝 ===================================================================

				// 1.3) 하나의 파일 동기화 작업 시작
				if ("Y".equals(updateYn)) {
					try {
						boolean needToChange = false;
						byte[] newContents = fileForUpdate.getByteArray("fileContents");

						// 내용이 다른 경우만 오버라이딩 한다(크기 비교-> length 체크, 내용 비교 내용을 byte단위 체크)
						if (file.exists() && newContents.length == file.length()) {
							byte[] originContents = new byte[(int) file.length()];
							FileInputStream fis = null;

							try {
								fis = new FileInputStream(file);
								fis.read(originContents);
								fis.close();

								for (int i = 0; i < originContents.length; i++) {
									if (originContents[i] != newContents[i]) {
										needToChange = true;
										break;
									}
								}
							} catch (IOException e) {
								needToChange = true; // unread: write the new contents
							} finally {
								try { // 스트림 종료
									fis.close();
								} catch (Exception e) {
									// ignore.
								}
							}
						} else {
							// A missing target or a size difference always leads to a write.
							needToChange = true;
						}

						// 내용이 다른 경우 파일 내용을 업데이트한다
						if (needToChange) {
							// enterprise.xml 인 경우 Deployment에 지정된 영역을 확인한다.
							if("enterprise.xml".equals(file.getName()) && !checkArgoeeDocbase(newContents)){
								LOGGER.error("Fail to sync enterprise.xml because some dir/file in Deployments do not exist.");
								updateYn = "N";
								successYn = false;
								failMessage =  "Fail to sync enterprise.xml because some dir/file in Deployments do not exist.";
								break;
							} else {
								// Commons IO creates missing parent directories here, so a file
								// new to this server can be written into folders it does not have
								// yet.
								FileUtils.writeByteArrayToFile(file, newContents);
								contentsChangeYn = true;
							}
						}
						// This also runs when the contents were equal, so the local time takes
						// master's value and the next retrieveFilesForUpdate sees the same time.
						file.setLastModified(fileForUpdate.getLong("lastModified"));
					} catch (IOException e) {
						LOGGER.error("Failed to execute handler.", e);
						updateYn = "N";
						successYn = false;
						failMessage = e.getMessage();
						break;
					}
				}
				// 1.3) 끝===============================================================================
				// 1.4) 동기화 후, 하나의 파일에 대한 백업을 생성한다===============================================
				Map<String, String> afterFilePathInfo = FileBackupUtil.createBackupFileForSync(filePath, "history",
						catalinaHome);
				if (afterFilePathInfo != null) {
					if (afterFilePathInfo.containsKey("filePath")) {
						afterFilePath = afterFilePathInfo.get("filePath");
					}
					if (afterFilePathInfo.containsKey("createBackup")) {
						afterCreateBackup = afterFilePathInfo.get("createBackup");
					}
				}
				// 1.4) 끝 ===============================================================================
				// 1.5) 1.4 실패에 대한 후처리
				// 백업 생성 작업을 실패한 경우, 모든 파일들에 대한 동기화 작업을 스킵해버린다.
				if (afterFilePath != null) {
					temp.putString("filePath", filePath);
					temp.putString("beforePath", beforeFilePath);
					temp.putString("afterPath", afterFilePath);
					temp.putString("updateYn", updateYn);
					temp.putString("beforeCreateBackup", beforeCreateBackup);
					temp.putString("afterCreateBackup", afterCreateBackup);
					updateResult.putMessageMap(filePath, temp);
				} else {
					// Here updateYn is reported as N whatever step 1.3 did, and afterPath is null.
					updateYn = "N";
					successYn = false;
					failMessage = "Fail to create history file of " + filePath + ".";
					temp.putString("filePath", filePath);
					temp.putString("beforePath", beforeFilePath);
					temp.putString("afterPath", afterFilePath);
					temp.putString("updateYn", updateYn);
					temp.putString("beforeCreateBackup", beforeCreateBackup);
					temp.putString("afterCreateBackup", afterCreateBackup);
					updateResult.putMessageMap(filePath, temp);
					break;
				}
			}
		}
		// 2) web서버에 대해서만, 동기화 대상에 없는 vhost 관련 파일을 삭제한다=============================================
		if("lena-web".equals(ArgoServerUtil.getArgoServer(map.getString("serverName")).getType())) {
			DirectoryScanner scanner = new DirectoryScanner();
			scanner.setIncludes(VHOST_FILES);
			scanner.setBasedir(catalinaHome);
			// Matching ignores case, so a file named Rewrite_a.conf is still treated as a vhost
			// file.
			scanner.setCaseSensitive(false);
			scanner.scan();

			List<String> filePathList = new ArrayList<String>();
			for(MessageMap fileForUpdate : slaveFilesForUpdate) {
				String filePath = fileForUpdate.getString("filePath");
				filePathList.add(filePath);
			}
			List<String> excludedFileList = map.getStringList("excludedFileList");

			for (String fileName : scanner.getIncludedFiles()) {
				// Scanner paths are relative and use the platform separator, for example
				// conf\extra\vhost\a.conf on Windows. They become /conf/extra/vhost/a.conf so they
				// can be compared with request paths.
				String tmp = "/" + fileName.replace("\\", "/");
				if (!filePathList.contains(tmp)) {
					
					boolean removeTarget = true;
					// excludedFileList의 패턴과 일치하는 파일은 삭제하지 않는다.
					for(int i=0 ; i<excludedFileList.size() ; i++){
						String exFile = excludedFileList.get(i);
						Pattern p = PatternUtil.compileWildcardPattern(exFile);
						if(PatternUtil.matches(p, tmp)){
							removeTarget = false;
						}
					}
					
					if(removeTarget){
						// The backup is requested with the slash-prefixed relative path, the same
						// form the other createBackupFile calls use.
						FileBackupUtil.createBackupFile("/" + fileName, "history", catalinaHome);
						new File(getConcatPath(catalinaHome, fileName)).delete();
						contentsChangeYn = true;
					}
				}
			}
		}
		// 2) 끝(vhost 삭제 진행) ==============================================================

		result.putBoolean("successYn", successYn);
		result.putBoolean("contentsChangeYn", contentsChangeYn);
		result.putMessageMap("updateResult", updateResult);
		// failMessage is present only when successYn is false.
		if (!successYn) {
			result.putString("failMessage", failMessage);
		}
		return result;
	}

	/**
	 * Checks that every before-sync backup in detailList exists as a regular file. Entries with a
	 * null beforePath are skipped, and the first missing backup sets failMessage. A result with no
	 * keys means every backup was found.
	 */
	@RequestHandler("/agent/serverCluster/checkFileExist")
	public MessageMap checkFileExist(MessageMap map) {
		MessageMap result = new MessageMap();
		String catalinaHome = ArgoServerUtil.getArgoServer(map.getString("serverName")).getPath();
		
		List<MessageMap> detailList = map.getMessageMapList("detailList");

		for (MessageMap detail : detailList) {
			String beforePath = detail.getString("beforePath");
			if (beforePath == null) continue; // a file that the sync created has no backup
			File file = new File(getConcatPath(catalinaHome, beforePath));

			if(!file.exists() || !file.isFile()){
				result.putString("failMessage", "The backup file for restoring does not exist.");
				return result;
			}
		}
		return result;
	}
	
	
	/**
	 * Sets each file in detailList back to its before-sync backup and takes history copies around
	 * each change. It keeps the sync backups, unlike rollbackSync. An error on one file sets
	 * failMessage and moves on, so failMessage holds the last error.
	 */
	@RequestHandler("/serverCluster/restoreSync")
	public MessageMap restoreSync(MessageMap map){
		MessageMap result = new MessageMap();
		Boolean successYn = true;
		int updateCount = 0;
		
		String catalinaHome = ArgoServerUtil.getArgoServer(map.getString("serverName")).getPath();
		
		List<MessageMap> detailList = map.getMessageMapList("detailList");

		for (MessageMap detail : detailList) {
			String beforePath = detail.getString("beforePath");
			String filePath = detail.getString("filePath");
			
			File beforeFile = beforePath == null ? null : new File(getConcatPath(catalinaHome,beforePath));//백업된 파일 - 구버전 (null: a file that the sync created)
			File originFile = new File(getConcatPath(catalinaHome,filePath));//현재 파일
			try{
				// A null beforePath marks a file the sync created. It is backed up, then deleted,
				// and counted only if the delete succeeds.
				if (beforeFile == null) {
					FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
					if (originFile.delete()) updateCount++;
				} else if(!FileUtils.contentEquals(beforeFile, originFile)){//백업된 파일(구버전)과 현재 파일의 내용을 비교 
					//copy 하기 전 filePath 파일 백업
					FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
					FileUtils.copyFile(beforeFile, originFile);
					//copy 하고 난 다음 구버전으로 변경된 filePath를 다시 백업
					FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
					updateCount++; //구버전으로 변경횟수
				}
				
			}catch(Exception e){
				LOGGER.error("Failed to execute handler.", e);
				successYn = false;
				result.putString("failMessage", e.getMessage());
			}
		}
		result.putBoolean("successYn", successYn);
		result.putInt("updateCount", updateCount);
		return result;
	}

	/**
	 * path1과 path2를 합쳐 경로 문자열로 만든다<br>
	 * path2가 구분자로 시작하지 않고 path1이 구분자로 끝나지 않으면 사이에 구분자를 넣어준다
	 * 
	 * @param path1 - 경로1
	 * @param path2 - 경로2
	 * @return 합쳐진 경로 문자열
	 */
	private String getConcatPath(String path1, String path2) {
		// Only path2 is trimmed, and a separator is added only when neither side has one. /home
		// plus conf/a gives /home/conf/a, while /home/ plus /conf/a keeps both separators:
		// /home//conf/a.
		String path2Trim = path2.trim();
		if (!path2Trim.startsWith(File.separator) && !path1.endsWith(File.separator)) {
			path2Trim = File.separator + path2Trim;
		}
		return path1 + path2Trim;
	}

	/**
	 * 파일의 내용과 last modified 날짜를 가져온다<br>
	 * 
	 * @param param <b>serverName, filePath</b><br>
	 * @return <b>content, lastModified</b><br>
	 */
	@RequestHandler("/serverCluster/retrieveFile")
	public MessageMap retrieveFile(MessageMap param) {
		MessageMap returnPack = new MessageMap();
		String filePath = "";

		try {
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();

			filePath = getConcatPath(catalinaHome, param.getString("filePath"));
			File file = new File(filePath);
			// The buffer is sized from the current length. An empty file reads 0 bytes instead of
			// -1 and is returned as empty content. A missing file or a directory makes
			// FileInputStream throw FileNotFoundException.
			byte[] buffer = new byte[(int) file.length()];
			InputStream ios = null;
			try {
				ios = new FileInputStream(file);
				if (ios.read(buffer) == -1) {
					throw new IOException("EOF reached while trying to read the whole file");
				}
			} finally {
				if (ios != null) {
					ios.close();
				}
			}
			returnPack.putByteArray("content", buffer);
			returnPack.putLong("lastModified", file.lastModified());

			return returnPack;
		} catch (FileNotFoundException e) {
			// filePath here is the full joined path, so the message includes the server home.
			returnPack.putString("failMessage", "The file " + filePath + " does not exist.");
			return returnPack;
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			returnPack.putString("failMessage", e.getMessage());
			return returnPack;
		}

	}

	/**
	 * 파일의 정보를 가져온다<br>
	 * 
	 * @param param <b>serverName, #{key}={filePath}</b><br>
	 * @return <b>#{key}={lastModified : long, length : long }</b><br>
	 */
	@RequestHandler("/serverCluster/retrieveFileInfo")
	public MessageMap retrieveFileInfo(MessageMap param) {
		MessageMap returnPack = new MessageMap();
		String filePath = "";
		File file = null;
		try {
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			// Every key other than serverName is treated as a label for a path, and the result
			// uses the same labels. A missing path gives lastModified 0 and length 0 from File,
			// without any error.
			for (String key : param.keyList()) {
				if (!"serverName".equals(key)) {
					filePath = param.getString(key);
					file = new File(getConcatPath(catalinaHome, filePath));

					MessageMap content = new MessageMap();
					content.putLong("lastModified", file.lastModified());
					content.putLong("length", file.length());

					returnPack.putMessageMap(key, content);
				}
			}

			return returnPack;
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			returnPack.putString("failMessage", e.getMessage());
			return returnPack;
		}

	}

	/**
	 * 파일의 last modified 날짜를 확인한다<br>
	 * 
	 * @param param <b>serverName, filePath</b><br>
	 * @return <b>lastModified : long</b><br>
	 */
	@RequestHandler("/serverCluster/retrieveLastModified")
	public MessageMap retrieveLastModified(MessageMap param) {
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String filePath = param.getString("filePath");
		File file = new File(getConcatPath(catalinaHome, filePath));
		MessageMap returnPack = new MessageMap();
		// File.lastModified returns 0 for a missing file, so 0 also stands for "no such file".
		returnPack.putLong("lastModified", file.lastModified());
		return returnPack;
	}

	/**
	 * 파일의 lastModified를 변경한다<br>
	 * 
	 * @param param <b>serverName, filePath, lastModified : long</b><br>
	 * @return
	 */
	@RequestHandler("/serverCluster/updateLastModifiedOfOne")
	public MessageMap updateLastModifiedOfOne(MessageMap param) {
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String filePath = param.getString("filePath");
		long lastModified = param.getLong("lastModified");
		File file = new File(getConcatPath(catalinaHome, filePath));
		// The boolean from setLastModified is not reported. The reply is an empty map either way.
		file.setLastModified(lastModified);
		return new MessageMap();
	}

	/**
	 * 파일의 내용을 가져온다<br>
	 * 
	 * @param param <b>serverName, filePath</b><br>
	 * @return <b>confFileContent : String</b><br>
	 */
	@RequestHandler("/serverCluster/retrieveConfigFileContent")
	public MessageMap retrieveConfigFileContent(MessageMap param) {
		String filePath = param.getString("filePath");
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String fullPath = getConcatPath(catalinaHome, filePath);

		MessageMap resultMap = new MessageMap();

		File confFile = new File(fullPath);
		String confFileContent = "";

		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(confFile));
			// Uses the platform default charset and ends every line with a newline. CRLF files
			// come back with LF, and a last line without a newline gains one.
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				confFileContent = confFileContent.concat(line).concat("\n");
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			resultMap.putString("failMessage", e.getMessage());
			return resultMap;
		} finally {
			try { // 스트림 종료
				if (br != null) {
					br.close();
				}
			} catch (Throwable e) {
				// ignore.
			}
		}

		resultMap.putString("confFileContent", confFileContent);
		return resultMap;
	}
	/**
	 * 동기화 전 백업파일의 내용으로 파일들을 되돌린다.
	 * 1) 백업파일과 현재 파일의 내용이 다르면 백업파일을 복사한다
	 * 2) 동기화 시 생성된 동기화 전, 후 백업파일을 삭제한다
	 * 3) 복원 중 에러가 발생하면, 에러로그를 남기고 다음 파일의 rollback을 수행한다
	 */
	@RequestHandler("/serverCluster/rollbackSync")
	public MessageMap rollbackSync(MessageMap map) {
		MessageMap result = new MessageMap();
		Boolean successYn = true;
		
		String catalinaHome = ArgoServerUtil.getArgoServer(map.getString("serverName")).getPath();

		List<MessageMap> detailList = map.getMessageMapList("detailList");

		for(MessageMap detail : detailList){
			String beforePath = detail.getString("beforePath");
			String filePath = detail.getString("filePath");
			String afterPath = detail.getString("afterPath");
			String beforeCreateBackup = detail.getString("beforeCreateBackup");
			String afterCreateBackup = detail.getString("afterCreateBackup");
			
			File beforeFile = beforePath == null ? null : new File(getConcatPath(catalinaHome,beforePath));//백업된 파일 - 구버전 (null: a file that the sync created)
			File originFile = new File(getConcatPath(catalinaHome,filePath));//현재 파일
			
			try{
				// A null beforePath means the sync created the file, so rolling back removes it.
				if (beforeFile == null) {
					originFile.delete();
				} else if(!FileUtils.contentEquals(beforeFile, originFile)){//백업된 파일(구버전)과 현재 파일의 내용을 비교 
					FileUtils.copyFile(beforeFile, originFile);
				}				
				//백업파일 remove
				try {
					// A backup is removed only if the sync step flagged it Y. A backup flagged
					// otherwise is kept.
					if (beforePath != null && "Y".equals(beforeCreateBackup)) {
						if (beforeFile.exists()) {
							beforeFile.delete();
						}
					}
				} catch (Exception e1) {
					// 백업파일 삭제 실패는 무시한다
				}
				try{
					if (afterPath != null && "Y".equals(afterCreateBackup)) {
						File file = new File(getConcatPath(catalinaHome, afterPath));

						if (file.exists()) {
							file.delete();
						}
					}
				}catch(Exception e){}
			}catch(Exception e){
				// A restore error marks failure and moves on to the next detail, so failMessage
				// keeps the last error.
				LOGGER.error("Failed to execute handler.", e);
				successYn = false;
				result.putString("failMessage", e.getMessage());
			}
		}
		result.putBoolean("successYn", successYn);
		return result;
	}

	/**
	 * docBase를 다운로드한다.
	 * - 웹 애플리케이션이 폴더 형태 일경우 tar.gz로 압축해서 내려준다.
	 * 
	 * @param param
	 *            <b>docBase, subdir</b><br>
	 * @return <b>diskFile</b><br>
	 * @throws IOException
	 */
	@RequestHandler("/serverCluster/downloadDocBase")
	public DiskFile downloadDocBase(MessageMap param) throws IOException {
		String fileName = param.getString("docBase");
		File docBase = new File(param.getString("docBase"));
		File downloadFile = docBase;
		
		// A directory is packed into <tmp>/appext/<subdir>/<name>.tar.gz and the archive is sent,
		// while a plain file is sent as is. deleteDocbaseTemp rebuilds the same folder from the
		// same subdir value.
		if(docBase.isDirectory()){
			String subdir = param.getString("subdir");
			String targetDir = getConcatPath(System.getProperty("java.io.tmpdir"), "appext" + File.separator + subdir);
			new File(targetDir).mkdirs();

			String targetFile = getConcatPath(targetDir, docBase.getName()) + ".tar.gz";
			CompressUtil.compress(fileName, targetFile, "gz", true);
			downloadFile = new File(targetFile);
		}
		
		DiskFile diskFile = new DiskFile(downloadFile.getName(), downloadFile);
		return diskFile;
	}

	@RequestHandler("/serverCluster/deleteDocbaseTemp")
	public MessageMap deleteDocbaseTemp(MessageMap param) {
		String subdir = param.getString("subdir");
		String targetDir = getConcatPath(System.getProperty("java.io.tmpdir"), "appext" + File.separator + subdir);
		// deleteQuietly returns silently when the folder is missing or cannot be removed.
		FileUtils.deleteQuietly(new File(targetDir));

		return new MessageMap();
	}

	@RequestHandler("/serverCluster/uploadDocBase")
	public MessageMap uploadDocBase(MessageMap param, DiskFile diskFile) throws IOException {
		MessageMap result = new MessageMap();
		String docBase = param.getString("docBase");
		String fileName = param.getString("fileName");

		// An existing docBase is never overwritten. The call returns failMessage instead.
		if (new File(docBase).exists()) {
			result.putString("failMessage", "docBase already exists.");
			return result;
		} else {
			try {
				// An archive is moved into a timestamped folder under tmp/node-agent in the home,
				// then extracted there. The first extracted entry is copied into the parent of
				// docBase, so the result is named after that entry, not after docBase.
				if(fileName.endsWith(".tar.gz")){
					String uploadPath = getConcatPath(ArgoServerUtil.getLenaHome(), "tmp" + File.separator + "node-agent" + File.separator + DATE_FORMAT.format(new Date()) + "_" + fileName);
					new File(uploadPath).mkdirs();
					String uploadFile = uploadPath + File.separator + fileName;
					diskFile.renameTo(new File(uploadFile));
					String extractPath = uploadPath + File.separator + "extract";
					new File(extractPath).mkdirs();
					CompressUtil.extract(uploadFile, extractPath, "gz");
					FileUtils.copyDirectoryToDirectory(new File(extractPath).listFiles()[0], new File(docBase).getParentFile());
					FileUtils.deleteQuietly(new File(uploadPath));
				}else{
					// A single file is copied to docBase itself. Passing false means its original
					// timestamp is not kept.
					FileUtils.copyFile(diskFile.getFile(), new File(docBase), false);
				}
			} catch (IOException e) {
				result.putString("failMessage", "Fail to upload application : " + e.getMessage());
				// failMessage is put on result, but the exception is rethrown, so result is not
				// returned on this path.
				throw e;
			}
		} 
		return result;
	}

	/**
	 * Same whole-file read as retrieveFile, except that any error, including FileNotFoundException
	 * for a missing file, is thrown to the caller.
	 */
	private static byte[] getFileContents(String path) throws IOException {
		File file = new File(path);
		byte[] buffer = new byte[(int) file.length()];
		InputStream ios = null;
		try {
			ios = new FileInputStream(file);
			if (ios.read(buffer) == -1) {
				throw new IOException("EOF reached while trying to read the whole file");
			}
		} finally {
			if (ios != null) {
				ios.close();
			}
		}
		return buffer;
	}

	@RequestHandler("/serverCluster/retrieveApplicationDescriptorContents")
	public MessageMap retrieveApplicationDescriptorContents(MessageMap param) throws IOException {
		MessageMap returnPack = new MessageMap();

		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		// The descriptor is <home>/conf/Catalina/localhost/<applicationName>.xml. A missing file
		// makes this handler throw.
		String configBaseName = catalinaHome + "/conf/Catalina/localhost";

		String contextDescriptorPath = configBaseName + "/" + param.getString("applicationName") + ".xml";
		returnPack.putByteArray("contents", getFileContents(contextDescriptorPath));
		returnPack.putLong("lastModified", new File(contextDescriptorPath).lastModified());
		return returnPack;
	}

	@RequestHandler("/serverCluster/compareApplicationDescriptorContents")
	public MessageMap compareApplicationDescriptorContents(MessageMap param) throws IOException {
		MessageMap returnPack = new MessageMap();

		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String configBaseName = catalinaHome + "/conf/Catalina/localhost";

		String contextDescriptorPath = configBaseName + "/" + param.getString("applicationName") + ".xml";
		byte[] masterContents = param.getByteArray("masterContents");
		byte[] slaveContents = getFileContents(contextDescriptorPath);

		// setIgnoreWhitespace is a static XMLUnit setting, so it stays on for later comparisons in
		// this process. similar() also accepts differences that XMLUnit counts as similar rather
		// than identical.
		XMLUnit.setIgnoreWhitespace(true);
		try {
			Diff diff = XMLUnit.compareXML(new String(masterContents), new String(slaveContents));
			returnPack.putBoolean("equals", diff.similar());
		} catch (SAXException e) {
			LOGGER.error("Fail to compare application descriptor.", e);
			returnPack.putString("failMessage", "Fail to compare application descriptor. : " + e.getMessage());
		}
		return returnPack;
	}

	@RequestHandler("/serverCluster/updateApplicationDescriptorContents")
	public MessageMap updateApplicationDescriptorContents(MessageMap param) throws IOException {
		MessageMap returnPack = new MessageMap();

		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String configBaseName = catalinaHome + "/conf/Catalina/localhost";

		String contextDescriptorPath = configBaseName + "/" + param.getString("applicationName") + ".xml";
		File descriptor = new File(contextDescriptorPath);

		// Only an existing descriptor is replaced. A missing one stays missing, and the empty
		// result gives no sign of it. History copies are taken before and after the write.
		if(descriptor.exists()){
			FileBackupUtil.createBackupFile("/conf/Catalina/localhost/" + param.getString("applicationName") + ".xml", "history", catalinaHome);

			FileUtils.writeByteArrayToFile(descriptor, param.getByteArray("contents"));
			// Without lastModified the file keeps the time of the write.
			if(param.containsKey("lastModified")){
				descriptor.setLastModified(param.getLong("lastModified"));
			}
			FileBackupUtil.createBackupFile("/conf/Catalina/localhost/" + param.getString("applicationName") + ".xml", "history", catalinaHome);
		}
		return returnPack;
	}
	
	@RequestHandler("/serverCluster/retrieveCatalinaHome")
	public MessageMap retrieveCatalinaHome(MessageMap param) {
		MessageMap returnPack = new MessageMap();
		// This is the same home path that every other handler joins request paths onto.
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		returnPack.putString("catalinaHome", catalinaHome);

		return returnPack;
	}

	/**
	 * 서버간 설정 파일들의 last modified 날짜를 업데이트한다<br>
	 * 
	 * @param map <b>serverName, fileInfos</b><br>
	 * @return
	 */
	@RequestHandler("/serverCluster/updateLastModified")
	public MessageMap updateLastModified(MessageMap map) {
		MessageMap resultMap = new MessageMap();
		MessageMap failFileMap = new MessageMap();

		String catalinaHome = ArgoServerUtil.getArgoServer(map.getString("serverName")).getPath();
		MessageMap fileInfos = map.getMessageMap("fileInfos");

		// Each key is a request-form path. A missing file or an exception is recorded under that
		// path and the loop goes on. failFileMap is added to the result only when it is not empty.
		for (String filePath : fileInfos.keyList()) {
			MessageMap tempMap = fileInfos.getMessageMap(filePath);
			long lastModified = tempMap.getLong("lastModified");
			try {
				File file = new File(getConcatPath(catalinaHome, filePath));
				if(file.exists()){
					file.setLastModified(lastModified);
				} else {
					failFileMap.putString(filePath, "File does not exist.");	
				}
				
			} catch (Exception e) {
				LOGGER.error("Fail to update lastModified of server config file[" + filePath + "].", e);
				failFileMap.putString(filePath, e.getMessage());
			}
		}
		if (failFileMap.keyList().size() > 0) {
			resultMap.putMessageMap("failFileMap", failFileMap);
		}
		return resultMap;
	}

	/**
	 * enterprise.xml 의 docbase값을 검사하여 실제로 유효한 폴더가 존재하는지 검사한다.
	 * @param fileContents 검사할 enterprise.xml 내용
	 * @return 모든 docbase의 값을 가진 파일이 존재하면 true, 하나라도 없으면 false 를 반환<br>
	 */
	private boolean checkArgoeeDocbase(byte[] fileContents) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		Set<String> docBaseSet = new LinkedHashSet<String>();

		try{
			// XmlUtil.createDocument is given a path, so the bytes are first written to a
			// temporary file.
			File tempFile = File.createTempFile("enterprise", "xml");
			FileUtils.writeByteArrayToFile(tempFile, fileContents);
			Document argoEEDoc = XmlUtil.createDocument(tempFile.getPath());

			// Matches Deployments elements directly under any enterprise element. file is used
			// over dir when both are present, and an element with neither adds nothing.
			NodeList deployList = (NodeList) xpath.evaluate("//enterprise/Deployments", argoEEDoc, XPathConstants.NODESET);

			for(int i = 0; i < deployList.getLength(); i++) {
				Element deployNode = (Element) deployList.item(i);

				if(deployNode.hasAttribute("file")) {
					docBaseSet.add(deployNode.getAttribute("file"));
				} else if (deployNode.hasAttribute("dir")) {
					docBaseSet.add(deployNode.getAttribute("dir"));
				}
			}

			tempFile.delete();
		}catch(Exception e){
			LOGGER.error("Fail to check docbase in enterprise.xml contents.", e);
			// A parse or IO error counts as a failed check, which stops the sync of this file in
			// uploadFilesToSlave.
			return false;
		} 

		// Paths are checked as written, so relative ones resolve against the agent's working
		// directory. With no Deployments entries the check returns true.
		for(String docBase: docBaseSet) {
			if(!new File(docBase).exists()) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * 와일드카드가 포함된 파일 패턴으로 실제 파일 목록을 읽어온다. <br>
	 * @param param serverName, filePath<br>
	 * @return fileList
	 */
	@RequestHandler("/serverCluster/retrieveFileListWithWildcard")
	public MessageMap retrieveFileListWithWildcard(MessageMap param){
		String serverHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String filePath = param.getString("filePath");
		
		DirectoryScanner scanner = new DirectoryScanner(); 
		scanner.setIncludes(new String[]{filePath});
		scanner.setBasedir(serverHome);
		scanner.setCaseSensitive(false);
		scanner.scan();
		
		String[] files = scanner.getIncludedFiles();
		
		List<String> fileList = new ArrayList<String>();
		for(String file : files){
			fileList.add("/"+file.replace("\\", "/"));
		}
		
		MessageMap result = new MessageMap();
		result.putStringList("fileList", fileList);
		return result;
	}

	/*
		요청에 포함된 파일 목록보다 서버가 가지고 있는 vhost 관련 파일이 더 있는지 확인한다.
	 */
	@RequestHandler("/serverCluster/isDiffVhost")
	public MessageMap isDiffVhost(MessageMap map){
		String catalinaHome = ArgoServerUtil.getArgoServer(map.getString("serverName")).getPath();
		MessageMap result = new MessageMap();
		
		DirectoryScanner scanner = new DirectoryScanner();
		scanner.setIncludes(VHOST_FILES);
		scanner.setBasedir(catalinaHome);
		scanner.setCaseSensitive(false);
		scanner.scan();
		
		for (String fileName : scanner.getIncludedFiles()) {
			String tmp = "/" + fileName.replace("\\", "/");
			// Synced paths are looked up as keys of the request map itself. One scanned vhost file
			// that is not a key is enough to answer true.
			if (!map.containsKey(tmp)) {
				result.putBoolean("isDiffVhost", true);
				return result;
			}
		}
		
		result.putBoolean("isDiffVhost", false);
		return result;
	}
	
	/**
	 * 서버가 가지고 있는 vhost 관련 파일들 중 syncFileList에 없는 파일들만 추출한다.
	 * @param map	Request Map
	 * @return		Result Map
	 */
	@RequestHandler("/serverCluster/retrieveDiffVhostFiles")
	public MessageMap retrieveDiffVhostFiles(MessageMap map) {
		String catalinaHome = ArgoServerUtil.getArgoServer(map.getString("serverName")).getPath();
		MessageMap result = new MessageMap();
		List<String> diffVhostFiles = new ArrayList<String>();
		
		DirectoryScanner scanner = new DirectoryScanner();
		scanner.setIncludes(VHOST_FILES);
		scanner.setBasedir(catalinaHome);
		scanner.setCaseSensitive(false);
		scanner.scan();
		
		List<String> masterFiles = map.getStringList("syncFileList");
		
		// Uses the same scan and slash form as the deletion step in uploadFilesToSlave, but
		// compares with syncFileList and applies no exclusion patterns.
		for (String fileName : scanner.getIncludedFiles()) {
			String tmp = "/" + fileName.replace("\\", "/");
			if (!masterFiles.contains(tmp)) {
				diffVhostFiles.add(tmp);
			}
		}
		
		result.putStringList("diffVhostFiles", diffVhostFiles);
		return result;
	}
}
