/*
 * Takes, restores, lists and deletes on-disk snapshots of a server's state under
 * {home}/snapshot/{snapshotDt}: config files, STD descriptors, enterprise.xml and optionally
 * application sources for WAS servers, or config files and document roots for web servers.
 * Restoration works in fixed phases: back up current state under a millisecond-stamped tmp
 * directory, undeploy current apps, copy sources back, deploy EE then STD apps, then copy config
 * and htdocs. Each change made during restoration is appended to a trace list, and a failure
 * replays that list in reverse through rollbackTrace using the backups. A successful restore
 * returns the trace, source backup map and backup directory, which the caller passes back to
 * rollbackRestoration or deleteBackupForRestore. Any creation failure deletes the partial snapshot
 * directory.
 */
package argo.node.agent.server.handler;

import argo.agent.apacheconfparser.parser.Directive;
import argo.agent.apacheconfparser.parser.Enclosure;
import argo.agent.apacheconfparser.parser.EnclosureParser;
import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.env.Environment;
import argo.agent.common.message.MessageMap;
import argo.common.util.PatternUtil;
import argo.node.agent.server.common.ArgoServer;
import argo.node.agent.server.common.vo.EnvInfo;
import argo.node.agent.server.util.ApacheConfUtil;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.FileBackupUtil;
import argo.node.agent.server.util.FileUtil;
import argo.node.agent.server.util.XmlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.DirectoryScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds no instance state; every handler works on locals and paths derived from the server name,
 * so calls for different servers share nothing but the file system.
 */
public class SnapshotHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(SnapshotHandler.class);

	/**
	 * Keys of each trace entry that addHistory writes and rollbackTrace reads back.
	 */
	private static final String ACTION = "action";
	private static final String ORIGIN = "origin";
	private static final String BACKUP = "backup";
	private static final String ID = "id";

	/**
	 * File-system trace actions, each undone by rollbackTrace: OVERWRITE_FILE copies a backup over
	 * the file, CREATE_FILE deletes it, DELETE_DIR copies the directory back from the source
	 * backup, and CREATE_DIR deletes the directory.
	 */
	private static final String OVERWRITE_FILE = "overwriteFile";
	private static final String CREATE_FILE = "createFile";
	private static final String DELETE_DIR = "deleteDir";
	private static final String CREATE_DIR = "createDir";

	/**
	 * Deployment trace actions, undone by the opposite call: a deploy is rolled back by an
	 * undeploy, an undeploy by a redeploy, and UNDEPLOY_WITH_FILE by copying the war or directory
	 * back from the webapps backup.
	 */
	private static final String DEPLOY = "deploy";
	private static final String DEPLOY_EE = "deployEE";
	private static final String UNDEPLOY = "undeploy";
	private static final String UNDEPLOY_EE = "undeployEE";
	private static final String UNDEPLOY_WITH_FILE = "undeployWithFile";

	/*
	 * Snapshot 구조
	 *
	 * {home}/snapshot/{snapshot-dt}
	 *   /config          => 서버 설정 파일
	 *   /app/conf/std    => STD 어플리케이션 디스크립터
	 *   /app/conf/ee     => enterprise.xml
	 *   /app/source      => 어플리케이션 소스 (source 옵션)
	 *   /app/app-info.xml => 소스 원본 경로 정보
	 */
	@RequestHandler("/snapshot/createSnapshot/was")
	public MessageMap createWasSnapshot(MessageMap param) {

		// Stays empty on success; every failure path returns a map whose only content is
		// failMessage.
		MessageMap result = new MessageMap();
		String snapshotDt = param.getString("snapshotDt");
		boolean sessionYn = param.getBoolean("sessionYn");
		List<String> syncFileList = param.getStringList("syncFileList");
		// Chooses whether the docBase sources are copied into app/source and recorded in
		// app-info.xml.
		Boolean source =  param.getBoolean("source");

		List<MessageMap> applications = param.getMessageMapList("applications");


		// When supplied, these bytes are written as the snapshot's enterprise.xml instead of the
		// server's own file.
		byte[] argoeeContents = null;
		if (param.containsKey("argoeeContents"))
			argoeeContents = param.getByteArray("argoeeContents");

		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		// For example, a home of /srv/was and snapshotDt s1 gives /srv/was/snapshot/s1 on Unix.
		String baseDir =  getConcatPath(catalinaHome, "snapshot", snapshotDt);

		//  참조 스냅샷 중복 확인
		if (new File(baseDir).exists()) {
			// Returns directly rather than through processErrorDuringCreation, which would delete
			// the existing snapshot with the same name.
			result.putString("failMessage", "Snapshot is already created at the same time.");
			return result;
		}

		// 존재 여부 확인
		for (String syncFile : syncFileList) {
			// Every listed file is checked before anything is created, so a missing one fails
			// while baseDir does not exist yet and the cleanup finds nothing to delete.
			if (!new File(getConcatPath(catalinaHome, syncFile)).exists()) {
				String failMessage = "The server config[" + getConcatPath(catalinaHome, syncFile) + "] does not exist.";
				return processErrorDuringCreation(failMessage, null, baseDir);
			}
		}

		// session.conf 추가
		if (sessionYn) {
			// Added after the existence check, so a missing session.conf is caught only by the
			// copy loop below, which then removes the partial snapshot.
			syncFileList.add(getConcatPath("conf", "session.conf"));
		}
		String configSnapshotPath = getConcatPath(baseDir, "config");
		new File(configSnapshotPath).mkdirs();
		for (String syncFile : syncFileList) {

			String srcPath = getConcatPath(catalinaHome,syncFile);
			// Keeps the file's path relative to the home under config, so restoration can map it
			// back by swapping the config prefix for the home directory.
			String targetPath = getConcatPath(configSnapshotPath, syncFile);
			try {
				// FileUtils.copyFile creates missing parent directories, so nested paths such as
				// conf/extra/x.conf need no separate mkdirs.
				FileUtils.copyFile(new File(srcPath),  new File(targetPath));
			}catch (Exception e) {
				String failMessage = "Fail to copy " + srcPath  + " to " + targetPath;
				return processErrorDuringCreation(failMessage, e, baseDir);
			}

		}

		XPath xpath = XPathFactory.newInstance().newXPath();

		String descriptorPath = getConcatPath(catalinaHome, "conf", "Catalina", "localhost");
		String argoEEPath = getConcatPath(catalinaHome, "conf", "enterprise.xml");
		String stdConfPath = getConcatPath(baseDir, "app", "conf", "std" );
		new File(stdConfPath).mkdirs();

		// STD WAR 어플리케이션 디스크립터({path}.xml) 카피
		for (MessageMap application : applications) {
			// Entries without applicationType are treated as war.
			String applicationType = "war";
			if (application.containsKey("applicationType"))
				applicationType = application.getString("applicationType");

			boolean applicationDescriptorYn = application.getBoolean("applicationDescriptorYn");

			// Only war applications that have a descriptor get one copied; EE applications
			// contribute their docBase later through enterprise.xml.
			if ("war".equals(applicationType) && applicationDescriptorYn) {

				String path = application.getString("path");
				// The root context "/" is stored as ROOT.xml, the same name getFileContents and
				// rollbackTrace look for.
				if ("/".equals(path)) path = "ROOT";
				String srcPath = getConcatPath(descriptorPath, path + ".xml");
				String targetPath = getConcatPath(stdConfPath, path + ".xml");

				try {
					FileUtils.copyFile(new File(srcPath),  new File(targetPath));
				}catch (IOException e) {
					String failMessage = "Fail to copy application descriptor[" + srcPath  + "] to [" + targetPath + "]";
					return processErrorDuringCreation(failMessage, e, baseDir);
				}

			}
		}

		// EE 설정 파일 복사
		String eeConfPath = getConcatPath(baseDir, "app", "conf", "ee", "enterprise.xml" );
		// The EE copy is made only when the server has enterprise.xml on disk, even if
		// argoeeContents was supplied.
		if (new File(argoEEPath).isFile()) {

			try {
				FileUtils.writeByteArrayToFile(new File(eeConfPath), argoeeContents != null ? argoeeContents : FileUtils.readFileToByteArray(new File(argoEEPath)));
			}catch (IOException e) {
				String failMessage = "Fail to copy application descriptor[" + argoEEPath + "] to [" + eeConfPath + "]";
				return processErrorDuringCreation(failMessage, e, baseDir);
			}

		}

		// Context의 DocBase 취득
		Collection<File> descriptors = FileUtils.listFiles(new File(stdConfPath), new String[]{"xml"}, false);
		// The LinkedHashSet removes a docBase named by both a descriptor and enterprise.xml and
		// keeps first-seen order, which fixes the sourceN numbering below.
		Set<String> docBaseSet = new LinkedHashSet<String>();

		for(File descriptor:descriptors){

			try {

				Document descriptorDoc = XmlUtil.createDocument(descriptor.getPath());
				// Takes the first Context element anywhere in the descriptor; a descriptor without
				// one adds nothing.
				Element contextNode = (Element)xpath.evaluate("//Context", descriptorDoc,XPathConstants.NODE);
				if (contextNode != null) {
					String docBase = contextNode.getAttribute("docBase");
					docBaseSet.add(docBase);
				}


			} catch (Exception e) {
				String failMessage = "Fail to read application descriptor[" + descriptor.getPath()+ "]";
				return processErrorDuringCreation(failMessage, e, baseDir);
			}

		}

		// EE 설정 파일를 읽어서 어플리케이션 Deploy 정보 추출
		if (new File(argoEEPath).isFile()) {

			try {
				// Parses the snapshot copy rather than the server file, so when argoeeContents was
				// supplied its deployments are the ones collected.
				Document argoEEDoc = XmlUtil.createDocument(eeConfPath);
				NodeList deployList = (NodeList)xpath.evaluate("//enterprise/Deployments", argoEEDoc,XPathConstants.NODESET);
				for(int i =0 ; i < deployList.getLength(); i++) {
					Element deployNode = (Element)deployList.item(i);

					// A Deployments element with both attributes contributes only its file
					// attribute.
					if (deployNode.hasAttribute("file")) {
						docBaseSet.add(deployNode.getAttribute("file"));
					}
					else if (deployNode.hasAttribute("dir")) {
						docBaseSet.add(deployNode.getAttribute("dir"));
					}

				}

			} catch (Exception e) {
				String failMessage = "Fail to read [" + eeConfPath + "]";
				return processErrorDuringCreation(failMessage, e, baseDir);
			}

		}

		// DocBase 기반으로 source 카피
		if (source) {

			Map<String, String> appInfoMap = new LinkedHashMap<String, String>();
			String srcBasePath = getConcatPath(baseDir, "app", "source");

			// Each docBase gets its own numbered folder starting at source1, so two applications
			// with the same last path segment cannot collide; for /a/app.war and /b/app the copies
			// land in source1/app.war and source2/app.
			int index = 0;
			for (String docBase : docBaseSet)
			{
				index ++;
				String srcPath = getConcatPath( srcBasePath, "source" + index);
				try {
					File sourceFile =  new File(docBase);
					if (sourceFile.isDirectory())
					{
						// copyDirectoryToDirectory nests the directory under srcPath by its own
						// name, giving sourceN/<name>, which matches the key recorded below.
						FileUtils.copyDirectoryToDirectory(sourceFile, new File(srcPath));
					} else if (sourceFile.isFile())
					{
						File targetFile = new File( getConcatPath(srcPath, sourceFile.getName()) );
						FileUtils.copyFile(sourceFile,  targetFile);
					}
					else
					{
						String failMessage = "Fail to copy application source. ["+ docBase + "] does not exist";
						return processErrorDuringCreation(failMessage, null, baseDir);
					}

					// Key is the copy's path relative to app/source and value the original
					// docBase; retrieveDocBaseMap reads these pairs back to know where each copy
					// returns to.
					appInfoMap.put(getConcatPath("source"+index, new File(docBase).getName()), docBase);
				}catch (Exception e) {
					String failMessage = "Fail to copy application source[" + docBase + "] to " + srcPath;
					return processErrorDuringCreation(failMessage, e, baseDir);
				}

			}

			String appInfoPath = getConcatPath(baseDir, "app", "app-info.xml");
			try {
				// createAppInfoXml builds the same path itself; appInfoPath here only feeds the
				// failure message.
				createAppInfoXml(appInfoMap, baseDir);
			}catch (Exception e) {
				String failMessage = "Fail to create snapshot infomation file[" + appInfoPath + "].";
				return processErrorDuringCreation(failMessage, e, baseDir);
			}

		}

		return result;
	}

	@RequestHandler("/snapshot/createSnapshot/web")
	public MessageMap createWebSnapshot(MessageMap param) {

		// May be replaced by the map from backupHtdocsFiles, which then carries the response and
		// the docRoots list.
		MessageMap result = new MessageMap();
		String snapshotDt = param.getString("snapshotDt");
		List<String> syncFileList = param.getStringList("syncFileList");
		// Chooses whether the virtual hosts' document roots are copied into docs.
		Boolean htdocs =  param.getBoolean("htdocs");

		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String baseDir =  getConcatPath(apacheHome, "snapshot", snapshotDt);

		//  참조 스냅샷 중복 확인
		if (new File(baseDir).exists()) {
			result.putString("failMessage", "Snapshot is already created at the same time.");
			return result;
		}

		// 존재 여부 확인
		for (String syncFile : syncFileList) {
			if (!new File(getConcatPath(apacheHome, syncFile)).exists()) {
				String failMessage = "The server config[" + getConcatPath(apacheHome, syncFile) + "] does not exist.";
				return processErrorDuringCreation(failMessage, null, baseDir);
			}
		}

		// Same layout as the WAS snapshot: each synced file keeps its home-relative path under
		// config.
		String configSnapshotPath = getConcatPath(baseDir, "config");
		new File(configSnapshotPath).mkdirs();
		for (String syncFile : syncFileList) {

			String srcPath = getConcatPath(apacheHome,syncFile);
			String targetPath = getConcatPath(configSnapshotPath, syncFile);
			try {
				FileUtils.copyFile(new File(srcPath),  new File(targetPath));
			}catch (Exception e) {
				String failMessage = "Fail to copy " + srcPath  + " to " + targetPath;
				return processErrorDuringCreation(failMessage, e, baseDir);
			}

		}

		if (htdocs) {
			List<MessageMap> docRoots = new ArrayList<MessageMap>();
			// EnvInfo supplies the server id for the vhost file name and the value substituted for
			// ${DOC_ROOT} in DocumentRoot.
			EnvInfo envInfo = ArgoServerUtil.getEnvInfo(param.getString("serverName"), apacheHome);
			String serverId = envInfo.getServerId();
			// Used only in the failure message; the enclosures are read through the parser that
			// ApacheConfUtil builds from the Apache home.
			File vhostConfFile = new File(getConcatPath(apacheHome, "/conf/extra/vhost/" + serverId + ".conf"));

			Enclosure nonSslEnclosure = null;
			Enclosure sslEnclosure = null;
			try {
				EnclosureParser encParser = ApacheConfUtil.getEnclosureParser(apacheHome);
				Enclosure[] enclosures = encParser.getEnclosure("VirtualHost", true);
				for (Enclosure enclosure : enclosures) {
					// VirtualHosts are told apart by their literal port placeholder; if several
					// carry the same value, the last one seen is used.
					if ("*:${SERVICE_PORT}".equals(enclosure.getValue())) {
						nonSslEnclosure = enclosure;
					} else if ("*:${HTTPS_SERVICE_PORT}".equals(enclosure.getValue())) {
						sslEnclosure = enclosure;
					}
				}
			} catch(Exception e) {
				String failMessage = "Fail to get value of DocumentRoot from file[" + vhostConfFile + "]";
				return processErrorDuringCreation(failMessage, e, baseDir);
			}

			if (nonSslEnclosure != null) {
				// A failure map from backupHtdocsFiles has already removed the snapshot directory,
				// so it is returned as is.
				result = backupHtdocsFiles(baseDir, envInfo, nonSslEnclosure, false);
				if (result.containsKey("failMessage")) return result;
				if(result.containsKey("docRoot")) {
					MessageMap docRoot = new MessageMap();
					// Each docRoots entry holds one key, nonSsl or ssl; restoration reads
					// per-server maps with these same keys to place htdocs files.
					docRoot.putString("nonSsl", result.getString("docRoot"));
					docRoots.add(docRoot);
				}
			}
			if (sslEnclosure != null) {
				result = backupHtdocsFiles(baseDir, envInfo, sslEnclosure, true);
				if (result.containsKey("failMessage")) return result;
				if(result.containsKey("docRoot")) {
					MessageMap docRoot = new MessageMap();
					docRoot.putString("ssl", result.getString("docRoot"));
					docRoots.add(docRoot);
				}
			}
			// Attached to whichever map was last assigned to result, or to the initial empty one
			// when neither VirtualHost was found.
			result.putMessageMapList("docRoots", docRoots);
		}

		return result;
	}

	/**
	 * Copies one VirtualHost's document root into docs/ssl or docs/nonSsl and returns a map
	 * holding docRoot, or a failure map after deleting the whole snapshot directory.
	 */
	private MessageMap backupHtdocsFiles(String baseDir, EnvInfo envInfo, Enclosure enclosure, boolean isSsl) {
		MessageMap result = new MessageMap();
		String docRoot = "";
		String docBackupPath = "";

		if (isSsl) {
			docBackupPath = getConcatPath(baseDir, "docs", "ssl");
		} else {
			docBackupPath = getConcatPath(baseDir, "docs", "nonSsl");
		}

		try {
			Directive[] directives = enclosure.getDirectives();
			List<String> documentRoot = new ArrayList<String>();
			for (Directive directive : directives) {
				if ("DocumentRoot".equals(directive.getType())) {
					// Only the first DocumentRoot directive of the enclosure is used.
					documentRoot = getDirectiveValues(directive);
					break;
				}
			}

			// Quotes are stripped and the placeholder expanded: "${DOC_ROOT}/htdocs" with doc root
			// /srv/web becomes /srv/web/htdocs. With no DocumentRoot directive the list is empty,
			// get(0) throws, and the catch below reports the failure.
			docRoot = documentRoot.get(0).replaceAll("\"", "").replace("${DOC_ROOT}", envInfo.getDocRoot());

			File docDir = new File(docBackupPath);
			if (!docDir.exists()) {
				docDir.mkdirs();
			}

			File source = new File(docRoot);
			if (source.isDirectory())
			{
				// The root is nested by its own name, e.g. docs/nonSsl/htdocs; restoration maps
				// files back by replacing docs/<kind>/htdocs, so this layout is what it expects.
				FileUtils.copyDirectoryToDirectory(source, new File(docBackupPath));
				result.putString("docRoot", docRoot);
				return result;
			} else {
				String failMessage = "Fail to copy htdoc. ["+ docRoot + "] does not exist";
				// This also deletes the config files already copied into the snapshot, not only
				// the docs folder.
				return processErrorDuringCreation(failMessage, null, baseDir);
			}
		}catch (Exception e) {
			String failMessage = "Fail to copy htdoc[" + docRoot + "] to " + docBackupPath;
			return processErrorDuringCreation(failMessage, e, baseDir);
		}
	}

	/**
	 * Returns the directive's own value list when it has entries, otherwise a new empty list.
	 */
	private List<String> getDirectiveValues(Directive directive) throws Exception {
		if (directive.getValues().size() > 0) {
			return directive.getValues();
		} else {
			return new ArrayList<>();
		}
	}


	@RequestHandler("/snapshot/deleteSnapshot")
	public MessageMap deleteSnapshot(MessageMap param){
		// Stays empty on success, including when the target directory does not exist.
		MessageMap result = new MessageMap();
		String snapshotDt = param.getString("snapshotDt");
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();

		String baseDir = "";
		// An empty snapshotDt targets the snapshot root itself, so every snapshot of the server is
		// deleted.
		if(snapshotDt.length() > 0){
			baseDir =  getConcatPath(catalinaHome, "snapshot", snapshotDt);
		}else{
			baseDir = getConcatPath(catalinaHome, "snapshot");
		}

		if (new File(baseDir).exists()) {
			try {
				// With a name given, its canonical path must lie strictly inside the snapshot
				// root, so a value such as ../conf is refused before anything is deleted.
				if (snapshotDt.length() > 0 && !isInsideDirectory(new File(getConcatPath(catalinaHome, "snapshot")), new File(baseDir))) {
					throw new IOException("Invalid snapshot date [" + snapshotDt + "]");
				}
				FileUtils.deleteDirectory(new File(baseDir));
			}
			catch (IOException ioe) {
				String failMessage = "Fail to delete snapshot directory[" + baseDir + "]";
				LOGGER.error(failMessage, ioe);
				result.putString("failMessage", failMessage);
				return result;
			}

		}
		return result;
	}

	/*
	 * snapshot Restore Traversal
	 *
	 * 1) 현재 상태 백업
	 * 2) EE, STD App undeploy
	 * 3) 어플리케이션 소스 복원
	 * 4) EE App 배포
	 * 5) STD App 배포
	 * 6) 설정 파일 및 htdocs 복원
	 */
	@RequestHandler("/snapshot/restoreSnapshot")
	public MessageMap restoreSnapshot(MessageMap param) {

		// On success carries traceList, sourceBackupMap and backupBaseDir; on failure carries
		// failMessage and rollbackYn.
		MessageMap result = new MessageMap();
		// Ordered record of every change applied; rollback walks it from the end.
		List<MessageMap> traceList = new ArrayList<MessageMap>(); // 복원 작업 이력
		// Stays empty until backupSourceForRestore fills it, so failures before that point roll
		// back with no source backups.
		MessageMap sourceBackupMap = new MessageMap(); // 원본소스 : 복원 백업본 Mapping 저장 MessageMap <Key: Origin Path, Value : Backup Path>
		String lenaHome = ArgoServerUtil.getLenaHome();

		//복원  작다 수행시 WAS별 백업의 루트 디렉토리
		String backupBaseDir = getConcatPath(lenaHome, "tmp" , "snapshot", Long.toString(new Date().getTime()));
		File backupBase = new File(backupBaseDir);

		// A directory with the same millisecond stamp is taken as a concurrent restoration;
		// nothing has been changed yet, so no rollback runs.
		if (backupBase.exists()) {
			String failMessage = "The other snapshot restoration is executed at same time. : " + backupBaseDir + " exists already.";
			LOGGER.error(failMessage);
			result.putString("failMessage", failMessage);
			result.putBoolean("rollbackYn", true);
			return result;
		}

		String snapshotDt = param.getString("snapshotDt");
		List<String> idList = param.getStringList("serverNameList");
		boolean sessionInvalid = param.getBoolean("sessionInvalid");

		// snapshot  존재 여부 확인
		for (String id : idList) {
			String catalinaHome = ArgoServerUtil.getArgoServer(id).getPath();
			String baseDir =  getConcatPath(catalinaHome, "snapshot", snapshotDt);
			if (!new File(baseDir).isDirectory()) {
				String failMessage = "Fail to restore snapshot because the snapshot directory[" + baseDir + "] does not exist.";
				return processErrorDuringRestoration(failMessage, null, traceList ,backupBaseDir, sourceBackupMap);
			}
		}

		//복원 전의 상태 백업
		for (String id : idList) {
			try {
				String type = ArgoServerUtil.getArgoServer(id).getType();
				if ("lena-se".equals(type) || "lena-ee".equals(type)) {
					backupWasForRestore(id, snapshotDt, backupBaseDir);
				}
				else if ("lena-web".equals(type)) {
					backupWebForRestore(id, snapshotDt, backupBaseDir, param.getMessageMap("htdocsMapPerServer"));
				}
			} catch (Exception e) {
				String failMessage = "Fail to backup current status before restoration.";
				return processErrorDuringRestoration(failMessage, e, traceList ,backupBaseDir, sourceBackupMap);
			}
		}

		//origin path , source backup path 의 map 조립
		Map<String, String> docBaseMap = new LinkedHashMap<String, String>();

		//Origin path 조립
		for (String id : idList) {
			try {
				String type = ArgoServerUtil.getArgoServer(id).getType();
				if ("lena-se".equals(type) || "lena-ee".equals(type)) {
					// Merged across servers; when two servers name the same origin path, the later
					// server's snapshot copy wins.
					docBaseMap.putAll(retrieveDocBaseMap(id, snapshotDt));
				}
			} catch (Exception e) {
				String failMessage = "Fail to retrieve snapshot information.";
				return processErrorDuringRestoration(failMessage, e, traceList ,backupBaseDir, sourceBackupMap);
			}
		}

		//source backup path 조립
		try {
			// Backs up the current content of every origin the sources will overwrite; the
			// returned map drives rollback of source-level changes.
			sourceBackupMap = backupSourceForRestore(docBaseMap, backupBaseDir);
		} catch (Exception e) {
			String failMessage = "Fail to create backup for snapshot restoration.";
			return processErrorDuringRestoration(failMessage, e, traceList ,backupBaseDir, sourceBackupMap);
		}

		// App Undeploy (STD / EE)
		ApplicationHandler applicationHandler = new ApplicationHandler();
		for (String id : idList) {
			MessageMap input = new MessageMap();
			input.putString("serverName", id);

			List<MessageMap> applications = new ArrayList<MessageMap>();

			String type = ArgoServerUtil.getArgoServer(id).getType();
			if ("lena-se".equals(type)) {
				MessageMap appResult = applicationHandler.applicationList(input);
				if(appResult.containsKey("failMessage")) {
					String failMessage = "Fail to restore snapshot : " + appResult.getString("failMessage");
					return processErrorDuringRestoration(failMessage, null, traceList ,backupBaseDir, sourceBackupMap);
				}
				applications = appResult.getMessageMapList("applications");
			} else if ("lena-ee".equals(type)) {
				MessageMap appResult = applicationHandler.applicationListEE(input);
				if(appResult.containsKey("failMessage")) {
					String failMessage = "Fail to restore snapshot : " + appResult.getString("failMessage");
					return processErrorDuringRestoration(failMessage, null, traceList ,backupBaseDir, sourceBackupMap);
				}
				applications = appResult.getMessageMapList("applications");
			}

			// Applications with indentYn set are left deployed and get no trace entry.
			for (MessageMap application : applications) {
				String applicationType = "war";
				if (application.containsKey("applicationType"))
					applicationType = application.getString("applicationType");

				boolean indentYn = false;
				if (application.containsKey("indentYn"))
					indentYn = application.getBoolean("indentYn");

				MessageMap param1 = new MessageMap();
				param1.putString("serverName", id);

				// ear applications, and ejb applications without indentYn, go through undeployEE
				// keyed by docBase; war applications go through undeploy keyed by context path.
				if ("ear".equals(applicationType) || ("ejb".equals(applicationType) && !indentYn)){
					String docBase = application.getString("docBase");
					param1.putString("docBase", docBase);
					MessageMap result1 = applicationHandler.undeployEE(param1);
					if (result1.containsKey("failMessage")) {
						String serverName = ArgoServerUtil.getArgoServer(id).getId();
						String failMessage = "Fail to undeploy [" + docBase + "] to [" + serverName + "] for snapshot restoration. : " + result1.getString("failMessage");
						return processErrorDuringRestoration(failMessage, null,traceList ,backupBaseDir, sourceBackupMap);
					}
					addHistory(UNDEPLOY_EE, docBase, null, id, traceList);

				}
				else if ("war".equals(applicationType) && !indentYn) {
					String path = application.getString("path");
					String baseName = application.getString("baseName");
					String docBase = application.getString("docBase");
					// Checked before the undeploy call so the recorded action reflects what
					// existed beforehand: a war or directory in webapps leads to
					// UNDEPLOY_WITH_FILE, a descriptor alone to UNDEPLOY, and neither to no trace
					// entry.
					boolean existFile = existFile(id, baseName);
					boolean existXml = existXml(id, baseName);

					param1.putString("path", path);
					MessageMap result1 = applicationHandler.undeploy(param1);
					if (result1.containsKey("failMessage")) {
						String serverName = ArgoServerUtil.getArgoServer(id).getId();
						String failMessage = "Fail to undeploy [" + path + "] to [" + serverName + "] for snapshot restoration.. : " + result1.getString("failMessage");
						return processErrorDuringRestoration(failMessage, null,traceList ,backupBaseDir, sourceBackupMap);
					}
					if (existFile) {
						addHistory(UNDEPLOY_WITH_FILE, baseName, null, id, traceList);

					} else if (existXml) {
						addHistory(UNDEPLOY, path, docBase, id, traceList);
					}
				}
			}

		}

		// Restore 소스 파일
		for (String originPath : docBaseMap.keySet()) {
			String path = docBaseMap.get(originPath);

			File originFile = new File(originPath);
			File backupFile = new File(path);
			try {
				// Both file branches copy the same way; only the recorded action differs, so
				// rollback either restores from sourceBackupMap or deletes a file that did not
				// exist before.
				if (backupFile.isFile()) {
					if (originFile.exists()) {
						FileUtils.copyFile(backupFile, originFile);
						// No server id is recorded, which tells rollbackTrace to find the backup
						// in sourceBackupMap.
						addHistory(OVERWRITE_FILE, originPath, null, null, traceList);
					} else {
						FileUtils.copyFile(backupFile, originFile);
						addHistory(CREATE_FILE, originPath, null, null, traceList);
					}

				}
				else if (backupFile.isDirectory()) {
					if (originFile.exists()) {
						// The directory is replaced, not merged, so files absent from the snapshot
						// disappear; DELETE_DIR then CREATE_DIR is recorded, and reverse rollback
						// deletes the copy before restoring the backup.
						FileUtils.deleteDirectory(originFile);
						addHistory(DELETE_DIR, originPath, null, null, traceList);
					}

					FileUtils.copyDirectory(backupFile, originFile);
					addHistory(CREATE_DIR, originPath, null, null, traceList);
				}

			} catch (Exception e) {
				String failMessage = "Fail to copy application source from [" + path + "] to [" + originPath + "] for snapshot restoration.";
				return processErrorDuringRestoration(failMessage, e, traceList ,backupBaseDir, sourceBackupMap);
			}
		}

		// App Deploy
		for (String id : idList) {

			String type = ArgoServerUtil.getArgoServer(id).getType();
			// Web servers have no applications to deploy.
			if ("lena-web".equals(type)) continue;

			List<String> eeList = null;
			Map<String, String> stdAppMap = null;
			try{
				eeList = retrieveEEAppsForDeploy(snapshotDt, id);
				stdAppMap = retrieveStdAppsForDeploy(snapshotDt, id);
			} catch (Exception e) {
				String failMessage = "Fail to read application information for snapshot restoration.";
				return processErrorDuringRestoration(failMessage, e, traceList ,backupBaseDir, sourceBackupMap);
			}

			// EE App Deploy
			for (String docBase : eeList) {
				MessageMap param1 = new MessageMap();
				param1.putString("serverName", id);
				param1.putString("docBase", docBase);

				MessageMap result1 = applicationHandler.deployEE(param1);
				if (result1.containsKey("failMessage")) {
					String serverName = ArgoServerUtil.getArgoServer(id).getId();
					String failMessage = "Fail to deploy [" + docBase + "] to [" + serverName + "] for snapshot restoration. : " + result1.getString("failMessage");
					return processErrorDuringRestoration(failMessage, null,traceList ,backupBaseDir, sourceBackupMap);
				}
				addHistory(DEPLOY_EE, docBase, null, id, traceList);

			}

			// STD App Deploy
			for (String path : stdAppMap.keySet()) {

				MessageMap param1 = new MessageMap();
				param1.putString("serverName", id);
				// The key is the Context path attribute; getFileContents maps "/" to ROOT.xml to
				// fetch the matching snapshot descriptor.
				param1.putString("contextPath", path);
				param1.putString("docBase", stdAppMap.get(path));
				try {
					param1.putByteArray("masterContents", getFileContents(path, id, snapshotDt));
				} catch (Exception e) {
					String failMessage = "Fail to read application descriptor of [" + path + "] for snapshot restoration.";
					return processErrorDuringRestoration(failMessage, e, traceList ,backupBaseDir, sourceBackupMap);
				}

				MessageMap result1 = applicationHandler.deploy(param1);
				if (result1.containsKey("failMessage")) {
					String serverName = ArgoServerUtil.getArgoServer(id).getId();
					String failMessage = "Fail to deploy [" + path + "] to [" + serverName + "]  snapshot restoration. : " + result1.getString("failMessage");
					return processErrorDuringRestoration(failMessage, null,traceList ,backupBaseDir, sourceBackupMap);
				}
				addHistory(DEPLOY, path, null, id, traceList);

			}

		}

		//설정 복원 적용.
		for (String id : idList) {
			String catalinaHome = ArgoServerUtil.getArgoServer(id).getPath();
			String configDir = getConcatPath(catalinaHome, "snapshot", snapshotDt, "config");
			Collection<File> configSnapshots = FileUtils.listFiles(new File(configDir), null, true);
			for (File configSnapshot : configSnapshots) {
				// For example /srv/was/snapshot/s1/config/conf/server.xml becomes
				// /srv/was/conf/server.xml.
				String originPath = configSnapshot.getPath().replace(configDir, catalinaHome);
				File origin = new File(originPath);

				// With sessionInvalid, session.conf is not restored, and context.xml is restored
				// without its Zodiac Manager and Valve elements.
				if (sessionInvalid) {
					if ("session.conf".equals(origin.getName())) {
						continue;
					}
					if ("context.xml".equals(origin.getName())) {
						// Edits a _tmp sibling so the snapshot's own copy stays unchanged.
						File tmp = new File(configSnapshot.getPath() + "_tmp");
						FileUtil.copyFile(configSnapshot, tmp);
						try{
							Document contextDocument = XmlUtil.createDocument(tmp.getPath());
							XPath contextXpath = XPathFactory.newInstance().newXPath();
							Element zodiacManagerNode = (Element)contextXpath.evaluate("//Context/Manager[@className='zodiac.cluster.ZodiacManager']", contextDocument, XPathConstants.NODE);
							Element zodiacValveNode = (Element)contextXpath.evaluate("//Context/Valve[@className='zodiac.cluster.ZodiacValve']", contextDocument, XPathConstants.NODE);
							// Both elements are removed only when both are present; otherwise the
							// copy is written back unchanged.
							if (zodiacManagerNode != null && zodiacValveNode != null) {
								zodiacManagerNode.getParentNode().removeChild(zodiacManagerNode);
								zodiacValveNode.getParentNode().removeChild(zodiacValveNode);
								XmlUtil.writeXmlDocument(contextDocument, tmp.getPath());
							}
						}	catch (Exception e) {
							// Any parse or write error recopies the snapshot file over the tmp, so
							// the unedited context.xml is what gets restored.
							FileUtil.copyFile(configSnapshot, tmp);
						}

						// Gives the restored file the snapshot's modification time.
						tmp.setLastModified(configSnapshot.lastModified());
						try {
							FileUtils.copyFile(tmp,  origin);
							tmp.delete();
							addHistory(OVERWRITE_FILE, originPath, null, id, traceList);
							// Skips the generic copy below, which would otherwise overwrite the
							// edited file.
							continue;
						}	catch (IOException e) {
							String failMessage = "Fail to copy file [" + origin + "] for snapshot restoration.";
							return processErrorDuringRestoration(failMessage, e, traceList ,backupBaseDir, sourceBackupMap);
						}
					}
				}

				// Captured before the copy so the trace records whether this overwrote or created
				// the file.
				boolean originExists = origin.exists();
				try {
					FileUtils.copyFile(configSnapshot, origin);
				} catch (IOException e) {
					String failMessage = "Fail to copy file [" + origin + "] for snapshot restoration.";
					return processErrorDuringRestoration(failMessage, e, traceList ,backupBaseDir, sourceBackupMap);
				}

				if (originExists) {
					addHistory(OVERWRITE_FILE, originPath, null, id, traceList);
				} else {
					addHistory(CREATE_FILE, originPath, null, id, traceList);
				}

			}

			//sync 대상 이외의 파일제거
			if("lena-web".equals(ArgoServerUtil.getArgoServer(id).getType())){
				DirectoryScanner scanner = new DirectoryScanner();
				scanner.setIncludes(ServerClusterHandler.VHOST_FILES);
				scanner.setBasedir(catalinaHome);
				scanner.setCaseSensitive(false);
				scanner.scan();

				List<String> snapshotList = new ArrayList<String>();
				for (File configSnapshot : configSnapshots) {
					// Leaves the path relative to the home with a leading separator; scanner
					// results have none, hence the separator added in the comparison below.
					String originPath = configSnapshot.getPath().replace(configDir , "");
					snapshotList.add(originPath);
				}

				for(String fileName : scanner.getIncludedFiles()){
					if(!snapshotList.contains(File.separator+fileName)){
						boolean deleteYn = true;
						// Exclusion patterns come per server under "<id>_excluded"; names are
						// matched with forward slashes and a leading slash, e.g.
						// conf\extra\vhost\a.conf becomes /conf/extra/vhost/a.conf.
						if(param.containsKey(id + "_excluded")){
							List<String> exList = param.getStringList(id + "_excluded");
							for(String filePath : exList){
								Pattern p =  PatternUtil.compileWildcardPattern(filePath);
								String normalizedFileName = "/"+fileName.replaceAll("\\\\", "/");
								if(PatternUtil.matches(p, normalizedFileName)){
									deleteYn =false;
								}
							}
						}
						if(deleteYn){
							// The file is copied into backupBaseDir/config/<id> before deletion so
							// OVERWRITE_FILE rollback, which has no explicit backup, finds it by
							// swapping the home for that folder.
							FileBackupUtil.createBackupFile("/" + fileName, "history", catalinaHome);
							FileUtil.copyFile(new File(getConcatPath(catalinaHome, fileName)), new File(getConcatPath(backupBaseDir, "config", id, fileName)));
							new File(getConcatPath(catalinaHome, fileName)).delete();
							addHistory(OVERWRITE_FILE, getConcatPath(catalinaHome, fileName), null, id, traceList);
						}
					}
				}
			}
		}

		//htdocs fileの復元。
		MessageMap htdocsMapPerServer = param.getMessageMap("htdocsMapPerServer");
		for (String id : idList) {
			ArgoServer argoServer = ArgoServerUtil.getArgoServer(id);
			if ("lena-web".equals(argoServer.getType())){
				String apacheHome = argoServer.getPath();
				String htdocsDir = getConcatPath(apacheHome, "snapshot", snapshotDt, "docs");
				if (new File(htdocsDir).exists()) {
					MessageMap docRoots = htdocsMapPerServer.getMessageMap(id);
					Collection<File> htdocsSnapshots = FileUtils.listFiles(new File(htdocsDir), null, true);
					String originPath = "";
					String htdocsDirPath = "";
					for (File htdocsSnapshot : htdocsSnapshots) {
						// Files are mapped by replacing docs/<kind>/htdocs with that kind's doc
						// root from the request.
						if (htdocsSnapshot.getPath().contains("nonSsl")) {
							htdocsDirPath = getConcatPath(htdocsDir, "nonSsl", "htdocs");
							originPath =  getConcatPath(htdocsSnapshot.getPath().replace(htdocsDirPath , docRoots.getString("nonSsl")));
						} else if (htdocsSnapshot.getPath().contains("ssl")) {
							htdocsDirPath = getConcatPath(htdocsDir, "ssl", "htdocs");
							originPath =  getConcatPath(htdocsSnapshot.getPath().replace(htdocsDirPath , docRoots.getString("ssl")));
						}
						File origin = new File(originPath);

						boolean originExists = origin.exists();
						try {
							FileUtils.copyFile(htdocsSnapshot, origin);
						} catch (IOException e) {
							String failMessage = "Fail to copy file [" + origin + "] for snapshot restoration.";
							return processErrorDuringRestoration(failMessage, e, traceList ,backupBaseDir, sourceBackupMap);
						}

						if (originExists) {
							// The explicit backup path points to the file backupWebForRestore
							// saved under backupBaseDir/config/<id>/docs.
							addHistory(OVERWRITE_FILE, originPath, htdocsSnapshot.getPath().replace(htdocsDir, getConcatPath(backupBaseDir, "config", id, "docs")), id, traceList);
						} else {
							addHistory(CREATE_FILE, originPath, null, id, traceList);
						}

					}
				}
			}
		}

		// These three values are what the caller hands back to rollbackRestoration or
		// deleteBackupForRestore.
		result.putMessageMapList("traceList", traceList);
		result.putMessageMap("sourceBackupMap", sourceBackupMap);
		result.putString("backupBaseDir", backupBaseDir);
		return result;
	}

	private boolean existXml(String id, String baseName) {
		// True when a descriptor <baseName>.xml exists in the server's conf/Catalina/localhost.
		String catalinaHome = ArgoServerUtil.getArgoServer(id).getPath();
		File xml = new File(getConcatPath(catalinaHome, "conf", "Catalina", "localhost", baseName + ".xml") );
		if (xml.exists())
			return true;

		return false;
	}

	private boolean existFile(String id, String baseName) {
		// True when webapps holds either <baseName>.war or a directory named <baseName>.
		String appBasePath = getAppBase(id);
		File war = new File(appBasePath, baseName + ".war") ;
		File dir = new File(appBasePath, baseName) ;
		if (!war.exists() && !dir.exists()) {
			return false;
		}

		return true;
	}

	@RequestHandler("/snapshot/rollbackRestoration")
	public MessageMap rollbackRestoration(MessageMap param) {

		// Expects the three values that a successful restoreSnapshot returned.
		List<MessageMap> traceList = param.getMessageMapList("traceList");
		String backupBaseDir = param.getString("backupBaseDir");
		MessageMap sourceBackupMap = param.getMessageMap("sourceBackupMap");
		boolean rollbackYn = rollbackRestoration(traceList, backupBaseDir, sourceBackupMap);

		MessageMap result = new MessageMap();
		result.putBoolean("rollbackYn", rollbackYn);
		return result;
	}

	private boolean rollbackRestoration(List<MessageMap> traceList, String backupBaseDir, MessageMap sourceBackupMap) {

		// Undoes the trace from its last entry to its first, logging and continuing past each
		// failed step; the result is false if any step failed.
		boolean result = true;
		for (int i = traceList.size(); i > 0; i--) {
			MessageMap trace = traceList.get(i - 1);
			try {
				rollbackTrace(trace, backupBaseDir, sourceBackupMap);
			} catch (Exception e) {
				result = false;
				LOGGER.error("Fail to rollback restoration of snapshot.", e);
			}
		}

		// Runs even after failed steps, so the backups are gone and a repeated rollback has
		// nothing to copy from.
		deleteBackup(backupBaseDir);
		return result;
	}

	private byte[] getFileContents(String path, String id, String snapshotDt) throws IOException {

		// Returns the bytes of the snapshot's STD descriptor for a context path, "/" being stored
		// as ROOT.xml.
		String catalinaHome = ArgoServerUtil.getArgoServer(id).getPath();
		String baseDir =  getConcatPath(catalinaHome, "snapshot", snapshotDt);

		String descriptorPath = null;

		if ("/".equals(path)) {
			descriptorPath = getConcatPath( baseDir, "app", "conf", "std", "ROOT.xml");
		} else {
			descriptorPath = getConcatPath( baseDir, "app", "conf", "std", path + ".xml");
		}

		File file = new File(descriptorPath);
		// The buffer is sized from the file length and filled by a single read call.
		byte[] buffer = new byte[(int) file.length()];
		InputStream ios = null;
		try {
			ios = new FileInputStream(file);
			if (ios.read(buffer) == -1) {
				throw new IOException(
						"EOF reached while trying to read the whole file");
			}
		} finally {
			if (ios != null)
				ios.close();
		}

		return buffer;

	}

	private void deleteBackup(String backupBaseDir) {
		// Failures are logged and not thrown, so rollback and cleanup carry on.
		File backupBase = new File(backupBaseDir);
		if (backupBase.exists()) {
			try {
				FileUtils.deleteDirectory(backupBase);
			}
			catch (IOException ioe) {
				String failMessage = "Fail to delete backup directory[" + backupBaseDir + "]";
				LOGGER.error(failMessage, ioe);
			}
		}
	}

	private void backupWasForRestore(String id, String snapshotDt, String backupBaseDir) throws Exception {
		// Copies what the restore may overwrite into backupBaseDir/config/<id>: the config files
		// the snapshot holds, every current descriptor, enterprise.xml when the snapshot has one,
		// and the whole webapps directory.
		String catalinaHome = ArgoServerUtil.getArgoServer(id).getPath();
		String baseDir =  getConcatPath(catalinaHome, "snapshot", snapshotDt);
		String backupDir = getConcatPath(backupBaseDir, "config", id);

		// config 폴더
		File serverConfigSnapshot = new File(getConcatPath(baseDir, "config"));
		Collection<File> configSnapshots = FileUtils.listFiles(serverConfigSnapshot, null, true);
		for(File source : configSnapshots){
			// Both paths are derived from the snapshot file's path; a config file that does not
			// yet exist on the server gets no backup, and restoration records it as CREATE_FILE.
			String originPath = source.getPath().replace(getConcatPath(baseDir, "config"), catalinaHome);
			String targetPath = source.getPath().replace(getConcatPath(baseDir, "config"), backupDir);
			File origin = new File(originPath);

			if (origin.exists()) {
				FileUtils.copyFile(origin, new File(targetPath));
			}
		}

		// STD 어플리케이션 디스크립터 백업
		File descriptorDir = new File(getConcatPath(catalinaHome, "conf", "Catalina", "localhost"));
		// Not recursive; a missing descriptor directory gives an empty list.
		Collection<File>  appDescs = descriptorDir.isDirectory() ? FileUtils.listFiles(descriptorDir, new String[]{"xml"}, false) : new ArrayList<File>();
		for(File source : appDescs){
			String targetPath = getConcatPath(backupDir, "app", "conf", "std", source.getName());
			FileUtils.copyFile(source, new File(targetPath));
		}

		// EE 설정 파일 백업
		File argoEEXml = new File(getConcatPath(baseDir, "app", "conf", "ee", "enterprise.xml"));
		if (argoEEXml.exists()) {
			String originPath = getConcatPath(catalinaHome, "conf", "enterprise.xml");
			// Mirrors the snapshot layout, landing at backupDir/app/conf/ee/enterprise.xml.
			String targetPath = argoEEXml.getPath().replace(baseDir, backupDir);
			File origin = new File(originPath);

			if (origin.exists()) {
				FileUtils.copyFile(origin, new File(targetPath));
			}
		}

		// WAS appBase 백업
		String appBasePath = getAppBase(id);
		String appBaseBackupPath = getConcatPath(backupDir, "webapps");
		File appBase = new File(appBasePath);
		if (appBase.isDirectory()) {
			// Copies the contents into backupDir/webapps, where UNDEPLOY_WITH_FILE rollback looks
			// for the war or directory.
			FileUtils.copyDirectory(new File( appBasePath ), new File(appBaseBackupPath));
		}

	}

	private void backupWebForRestore(String id, String snapshotDt, String backupBaseDir, MessageMap htdocsMapPerServer) throws Exception {
		// Backs up the platform's env script, the config files the snapshot will overwrite, and
		// the current files at the doc-root locations of the snapshot's htdocs.
		String apacheHome = ArgoServerUtil.getArgoServer(id).getPath();
		String baseDir =  getConcatPath(apacheHome, "snapshot", snapshotDt);
		String backupDir = getConcatPath(backupBaseDir, "config", id);

		String extension = "";
		if (Environment.isWindows()) {
			extension = ".bat";
		} else {
			extension = ".sh";
		}

		File envOriginPath = new File(getConcatPath(apacheHome, "env" + extension));
		File envTargetPath = new File(getConcatPath(backupDir, "env" + extension));
		if (envOriginPath.exists()) {
			FileUtils.copyFile(envOriginPath, envTargetPath);
		}

		// config 폴더
		File serverConfigSnapshot = new File(getConcatPath(baseDir, "config"));
		Collection<File> configSnapshots = FileUtils.listFiles(serverConfigSnapshot, null, true);
		for(File source : configSnapshots){
			String originPath = source.getPath().replace(getConcatPath(baseDir, "config"), apacheHome);
			String targetPath = source.getPath().replace(getConcatPath(baseDir, "config"), backupDir);
			File origin = new File(originPath);

			if (origin.exists()) {
				FileUtils.copyFile(origin, new File(targetPath));
			}
		}

		// htdocs 폴더
		File htdocsSnapshot = new File(getConcatPath(baseDir, "docs"));
		if (htdocsSnapshot.exists()) {
			Collection<File> htdocsSnapshots = FileUtils.listFiles(htdocsSnapshot, null, true);
			for(File htdocs : htdocsSnapshots){
				// A snapshot file's kind, nonSsl or ssl, is read from its path.
				String docsDir = getConcatPath(baseDir, "docs", htdocs.getPath().contains("nonSsl") ? "nonSsl" : "ssl");
				// Replaces docs/<kind>/htdocs with the doc root for that kind from the request
				// map, giving the live file's path.
				String originPath = htdocs.getPath().replace(getConcatPath(docsDir, "htdocs"), htdocsMapPerServer.getMessageMap(id).getString(htdocs.getPath().contains("nonSsl") ? "nonSsl" : "ssl"));
				// The target keeps the docs/<kind>/htdocs layout under backupDir, the same path
				// restoreSnapshot records as the OVERWRITE_FILE backup.
				String targetPath = htdocs.getPath().replace(baseDir, backupDir);
				File origin = new File(originPath);

				if (origin.exists()) {
					FileUtils.copyFile(origin, new File(targetPath));
				}
			}
		}

	}

	private MessageMap backupSourceForRestore(Map<String,String> docBaseMap, String backupBaseDir) throws IOException {
		// Only origins that exist get a backup and an entry; numbering starts at source0 and
		// advances only for those, e.g. /a/app then /b/app give source0/app and source1/app.
		MessageMap backupMap = new MessageMap();

		String backupDir = getConcatPath(backupBaseDir, "source");
		int index = 0;
		for (String originPath: docBaseMap.keySet()) {
			File origin = new File(originPath);

			try {
				if (origin.exists()) {
					String tempBackupPath = getConcatPath(backupDir, "source" + index, origin.getName());
					index ++;
					if (origin.isFile()) {
						FileUtils.copyFile(origin, new File(tempBackupPath));
					}
					else if (origin.isDirectory()) {
						FileUtils.copyDirectory(origin, new File(tempBackupPath));
					}

					backupMap.putString(originPath, tempBackupPath);

				}
			}
			catch (IOException e) {
				// On any copy failure the whole source backup folder is removed and the exception
				// rethrown, so no partial map is returned.
				FileUtils.deleteDirectory(new File(backupDir));
				throw e;
			}

		}

		return backupMap;
	}

	private void addHistory(String action, String origin, String backup, String id, List<MessageMap> traceList) {
		// backup may be null; id is stored only when given, and rollbackTrace uses its absence to
		// pick sourceBackupMap as the backup source.
		MessageMap history = new MessageMap();
		history.putString(ACTION, action);
		history.putString(ORIGIN, origin);
		history.putString(BACKUP, backup);
		if (id != null) history.putString(ID, id);

		traceList.add(history);
	}

	private void createAppInfoXml(Map<String, String> appInfoMap, String baseDir) throws Exception
	{
		// Writes argo/apps/app elements, each with path, the copy relative to app/source, and
		// original-path, the docBase it came from.
		String appInfoParentPath = getConcatPath( baseDir  , "app");
		if (!new File(appInfoParentPath).exists()) {
			new File(appInfoParentPath).mkdirs();
		}

		String appInfoPath = getConcatPath(appInfoParentPath, "app-info.xml");
		new File(appInfoPath).createNewFile();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.newDocument();

		Element rootNode = document.createElement("argo");
		document.appendChild(rootNode);

		Element appsNode = document.createElement("apps");
		rootNode.appendChild(appsNode);

		for (String name : appInfoMap.keySet()) {
			Element appNode = document.createElement("app");
			appsNode.appendChild(appNode);

			Element pathNode = document.createElement("path");
			pathNode.appendChild(document.createTextNode(name));
			appNode.appendChild(pathNode);

			Element originPathNode = document.createElement("original-path");
			originPathNode.appendChild(document.createTextNode(appInfoMap.get(name)));
			appNode.appendChild(originPathNode);
		}

		XmlUtil.writeXmlDocument(document, appInfoPath);
	}

	private Map<String, String> retrieveDocBaseMap(String id, String snapshotDt) throws Exception
	{
		// Returns a map from original docBase to its copy under app/source, built from
		// app-info.xml.
		String catalinaHome = ArgoServerUtil.getArgoServer(id).getPath();
		String baseDir =  getConcatPath(catalinaHome, "snapshot", snapshotDt);
		String appInfoPath = getConcatPath(baseDir ,"app","app-info.xml");
		String srcBasePath = getConcatPath(baseDir ,"app" ,"source");

		Map<String, String> pathMap = new LinkedHashMap<String, String>();

		XPath xpath = XPathFactory.newInstance().newXPath();

		File appInfoPathFile  = new File(appInfoPath);
		// A snapshot taken without sources has no app-info.xml and yields an empty map.
		if (!appInfoPathFile.exists() ) return pathMap;

		Document document = XmlUtil.createDocument(appInfoPath);
		NodeList appList = (NodeList)xpath.evaluate("//argo/apps/app", document, XPathConstants.NODESET);

		for (int i = 0; i < appList.getLength(); i++) {
			Element app = (Element) appList.item(i);
			String path = getTagValueInElement(app , "path");
			String originPath = getTagValueInElement(app , "original-path");

			// The first app entry for an origin wins; later duplicates are ignored.
			if (!pathMap.containsKey(originPath)) {
				pathMap.put(originPath, getConcatPath(srcBasePath,path));
			}
		}

		return pathMap;
	}

	private String getTagValueInElement(Element element , String tagName) {
		// Returns the trimmed text of the first descendant with that tag, or null when none
		// exists.
		NodeList nodeList = element.getElementsByTagName(tagName);
		if (nodeList == null || nodeList.getLength() == 0) return null;

		return nodeList.item(0).getTextContent().trim();
	}
	/*
	 * 스냅샷 생성 중 에러 발생시 처리
	 * 에러 로그 출력 후 생성 중인 Snapshot 디렉토리 삭제
	 */
	private MessageMap processErrorDuringCreation(String failMessage, Exception e, String baseDir) {
		// Deletes baseDir whenever it exists, so callers reach this only after checking that the
		// directory was not there before this request.
		MessageMap result = new MessageMap();

		if (e!=null)
			LOGGER.error(failMessage, e);
		else
			LOGGER.error(failMessage);

		result.putString("failMessage", failMessage);
		if (new File(baseDir).exists()) {
			try
			{
				FileUtils.deleteDirectory(new File(baseDir));
			}
			catch(IOException ioe)
			{
				LOGGER.error("Fail to delete snapshot directory[" + baseDir + "]", ioe);
			}
		}

		return result;
	}

	private MessageMap processErrorDuringRestoration(String failMessage, Exception e, List<MessageMap> traceList , String backupBaseDir, MessageMap sourceBackupMap) {
		// Rolls back at once, which also deletes backupBaseDir; rollbackYn tells whether every
		// trace step was undone without error.
		MessageMap result = new MessageMap();

		if (e!=null)
			LOGGER.error(failMessage, e);
		else
			LOGGER.error(failMessage);

		boolean rollbackYn = rollbackRestoration(traceList, backupBaseDir, sourceBackupMap);
		result.putString("failMessage", failMessage);
		result.putBoolean("rollbackYn", rollbackYn);
		return result;

	}

	private String getConcatPath(String ... paths){
			// No arguments or a null first element give "", and a single argument is returned as
			// is.
			if (paths.length == 0) return "";
			if (paths.length == 1) return paths[0];
			if (paths[0] == null) return "";
			StringBuilder concatPath = new StringBuilder(paths[0]);
			for (int i = 1; i < paths.length; i++) {
				String path = paths[i];
				// A separator is added only when neither side supplies one: on Unix ("/srv/",
				// "conf") gives /srv/conf and ("/srv", "/conf/x") gives /srv/conf/x.
				if (path.startsWith(File.separator) || concatPath.toString().endsWith(File.separator)) {
					concatPath.append(path);
				} else {
					concatPath.append(File.separator).append(path);
				}
			}
			return concatPath.toString();
	}

	private Map<String, String> retrieveStdAppsForDeploy (String snapshotDt, String id) throws Exception
	{
		// Maps each snapshot descriptor's Context path to its docBase; a HashMap keeps no order,
		// and a repeated path keeps the last docBase read.
		String catalinaHome = ArgoServerUtil.getArgoServer(id).getPath();
		String baseDir =  getConcatPath(catalinaHome, "snapshot", snapshotDt);

		XPath xpath = XPathFactory.newInstance().newXPath();
		Map<String, String> result = new HashMap<String, String>();
		String stdConfPath = getConcatPath(baseDir, "app", "conf", "std" );

		Collection<File> descriptors = FileUtils.listFiles(new File(stdConfPath), new String[]{"xml"}, false);
		for(File descriptor:descriptors)
		{
			Document descriptorDoc = XmlUtil.createDocument(descriptor.getPath());
			Element contextNode = (Element)xpath.evaluate("//Context", descriptorDoc,XPathConstants.NODE);
			if (contextNode != null) {
				String path = contextNode.getAttribute("path");
				String docBase = contextNode.getAttribute("docBase");
				result.put(path, docBase);
			}
		}

		return result;
	}

	private List<String> retrieveEEAppsForDeploy (String snapshotDt, String id) throws Exception
	{
		// Reads the snapshot's enterprise.xml the same way creation did, file attribute before
		// dir, and returns an empty list when there is none.
		String catalinaHome = ArgoServerUtil.getArgoServer(id).getPath();
		String baseDir =  getConcatPath(catalinaHome, "snapshot", snapshotDt);
		XPath xpath = XPathFactory.newInstance().newXPath();
		List<String> docBaseSet = new ArrayList<String>();

		String argoEEPath = getConcatPath( baseDir ,"app", "conf", "ee", "enterprise.xml");

		//EE 설정 파일 읽기
		if (new File(argoEEPath).isFile()) {
			Document argoEEDoc = XmlUtil.createDocument(argoEEPath);
			NodeList deployList = (NodeList)xpath.evaluate("//enterprise/Deployments", argoEEDoc,XPathConstants.NODESET);

			for(int i =0 ; i < deployList.getLength(); i++) {
				Element deployNode = (Element)deployList.item(i);
				if (deployNode.hasAttribute("file")) {
					docBaseSet.add(deployNode.getAttribute("file"));
				}
				else if (deployNode.hasAttribute("dir")) {
					docBaseSet.add(deployNode.getAttribute("dir"));
				}
			}
		}

		return docBaseSet;
	}

	private List<String> listFilesIncludeSubDirectory(String serverConfigPath, List<String> serverConfigList) throws IOException {
		// Recurses into subdirectories, adding each regular file's absolute path to the given
		// list, which is also returned.
		File[] fileList = new File(serverConfigPath).listFiles();

		for (File file : fileList) {
			if (file.isFile()) {
				serverConfigList.add(file.getAbsolutePath());
			}
			else if (file.isDirectory()) {
				listFilesIncludeSubDirectory(file.getCanonicalPath(), serverConfigList);
			}
		}

		return serverConfigList;
	}

	@RequestHandler("/snapshot/retrieveSnapshotDetail/was")
	public MessageMap retrieveSnapshotDetailWas(MessageMap param){

		// Lists the snapshot's config files and its EE and STD applications.
		MessageMap returnPack = new MessageMap();

		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String snapshotDt = param.getString("snapshotDt");
		String baseDir = getConcatPath(catalinaHome, "snapshot" , snapshotDt);

		if (!new File(baseDir).exists()) {
			String failMessage = "Fail to retrieve snapshot detail because the snapshot directory[" + baseDir + "] does not exist.";
			LOGGER.error(failMessage);
			returnPack.putString("failMessage", failMessage);
			return returnPack;
		}

		List<String> serverConfigList = new ArrayList<String>();
		//Get Server Config List
		String serverConfigPath = getConcatPath(baseDir, "config");
		List<String> serverConfigListParam = new ArrayList<String>();
		List<String> lists = null;
		try {
			lists = listFilesIncludeSubDirectory(serverConfigPath, serverConfigListParam);
		}catch (IOException e) {
			String failMessage = "Fail to retrieve snapshot detail.";
			LOGGER.error(failMessage, e);
			returnPack.putString("failMessage", failMessage);
			return returnPack;
		}
		for (String serverConfig : lists) {
			// Strips the config folder prefix and turns backslashes into slashes, e.g.
			// .../config\conf\server.xml becomes /conf/server.xml.
			serverConfigList.add(serverConfig.substring(serverConfigPath.length()).replaceAll("\\\\", "/"));
		}

		returnPack.putStringList("serverConfigList", serverConfigList);

		//Get EE App
		List<MessageMap> applicationMapList = new ArrayList<MessageMap>();

		XPath xpath = XPathFactory.newInstance().newXPath();
		String argoEEPath = getConcatPath( baseDir ,"app", "conf", "ee", "enterprise.xml");

		//EE 설정 파일 읽기
		if (new File(argoEEPath).isFile()) {
			// Single-entry maps in a LinkedHashSet keep file order and drop deployments repeated
			// with the same docBase and type.
			Set<HashMap<String, String>> docBaseSet = new LinkedHashSet<HashMap<String, String>>();
			try {
				Document argoEEDoc = XmlUtil.createDocument(argoEEPath);
				NodeList deployList = (NodeList)xpath.evaluate("//enterprise/Deployments", argoEEDoc,XPathConstants.NODESET);
				HashMap<String, String> docBaseMap = null;
				for(int i =0 ; i < deployList.getLength(); i++) {
					docBaseMap = new HashMap<String, String>();
					Element deployNode = (Element)deployList.item(i);

					if (deployNode.hasAttribute("file")) {
						// A file is typed EAR when ".ear" occurs after its first character,
						// otherwise EJB; a dir deployment is always EAR.
						docBaseMap.put(deployNode.getAttribute("file"),deployNode.getAttribute("file").indexOf(".ear") > 0?"EAR":"EJB" );
						docBaseSet.add(docBaseMap);
					}
					else if (deployNode.hasAttribute("dir")) {
						docBaseMap.put(deployNode.getAttribute("dir"), "EAR");
						docBaseSet.add(docBaseMap);
					}
				}

			} catch (Exception e) {
				String failMessage = "Fail to read [" + argoEEPath + "]";
				returnPack.putString("failMessage", failMessage);
				return returnPack;
			}

			MessageMap eeMap = null;
			for(HashMap<String, String> docBaseMap : docBaseSet) {
				String key = docBaseMap.keySet().iterator().next();
				eeMap = new MessageMap();
				// EE entries carry an empty path since they are addressed by docBase.
				eeMap.putString("path","");
				eeMap.putString("type",docBaseMap.get(key));
				eeMap.putString("docBase",key);
				applicationMapList.add(eeMap);
			}

		}

		//Get STD App
		String stdConfPath = getConcatPath( baseDir, "app", "conf", "std" );
		Collection<File> descriptors = FileUtils.listFiles(new File(stdConfPath), new String[]{"xml"}, false);
		Set<HashMap<String, String>> docBaseSet = new LinkedHashSet<HashMap<String, String>>();
		HashMap<String, String> docBaseMap = null;
		for(File descriptor:descriptors)
		{
			docBaseMap = new HashMap<String, String>();
			try {
				Document descriptorDoc = XmlUtil.createDocument(descriptor.getPath());
				Element contextNode = (Element)xpath.evaluate("//Context", descriptorDoc,XPathConstants.NODE);
				if (contextNode != null) {
					String path = contextNode.getAttribute("path");
					String docBase = contextNode.getAttribute("docBase");
					docBaseMap.put(path, docBase);
					docBaseSet.add(docBaseMap);
				}

			} catch (Exception e) {
				String failMessage = "Fail to read application descriptor[" + descriptor.getPath()+ "]";
				returnPack.putString("failMessage", failMessage);
				return returnPack;
			}

		}

		MessageMap stdMap = null;
		// STD entries are typed WAR and keyed by their Context path.
		for(HashMap<String, String> docBase : docBaseSet) {
			String key = docBase.keySet().iterator().next();
			stdMap = new MessageMap();
			stdMap.putString("path",key);
			stdMap.putString("type","WAR");
			stdMap.putString("docBase",docBase.get(key));
			applicationMapList.add(stdMap);
		}

		returnPack.putMessageMapList("applicationMapList", applicationMapList);

		return returnPack;
	}

	@RequestHandler("/snapshot/retrieveSnapshotDetail/web")
	public MessageMap retrieveSnapshotDetailWeb(MessageMap param){

		MessageMap returnPack = new MessageMap();

		// Only the config file list is reported for web servers.
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String snapshotDt = param.getString("snapshotDt");
		String baseDir = getConcatPath(apacheHome, "snapshot" , snapshotDt);

		if (!new File(baseDir).exists()) {
			String failMessage = "Fail to retrieve snapshot detail because the snapshot directory[" + baseDir + "] does not exist.";
			LOGGER.error(failMessage);
			returnPack.putString("failMessage", failMessage);
			return returnPack;
		}

		List<String> serverConfigList = new ArrayList<String>();
		//Get Server Config List
		String serverConfigPath = getConcatPath(baseDir, "config");
		List<String> serverConfigListParam = new ArrayList<String>();
		List<String> lists = null;
		try {
			lists = listFilesIncludeSubDirectory(serverConfigPath, serverConfigListParam);
		}catch (IOException e) {
			String failMessage = "Fail to retrieve snapshot detail.";
			LOGGER.error(failMessage, e);
			returnPack.putString("failMessage", failMessage);
			return returnPack;
		}
		for (String serverConfig : lists) {
			serverConfigList.add(serverConfig.substring(serverConfigPath.length()).replaceAll("\\\\", "/"));
		}

		returnPack.putStringList("serverConfigList", serverConfigList);

		return returnPack;
	}

	@RequestHandler("/snapshot/retrieveFileContent")
	public MessageMap retrieveSnapshotFileContent(MessageMap param) {
		MessageMap resultMap = new MessageMap();

		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String snapshotDt = param.getString("snapshotDt");
		String filePath = param.getString("filePath");
		// filePath is relative to the snapshot folder, e.g. config/conf/server.xml.
		String fullPath = getConcatPath(catalinaHome, "snapshot", snapshotDt, filePath);

		File confFile = new File(fullPath);
		String confFileContent = "";
		BufferedReader br = null;
		try {
			File snapshotRoot = new File(getConcatPath(catalinaHome, "snapshot"));
			File snapshotDir = new File(getConcatPath(catalinaHome, "snapshot", snapshotDt));
			// Both checks use canonical paths, so the snapshot must lie inside the snapshot root
			// and the file inside that snapshot; a filePath such as ../../conf/x is refused.
			if (!isInsideDirectory(snapshotRoot, snapshotDir) || !isInsideDirectory(snapshotDir, confFile)) {
				throw new IOException("Invalid file path [" + filePath + "]");
			}
			br = new BufferedReader(new FileReader(confFile));
			String line = br.readLine();

			while (line != null) {
				// Every line, the last included, is followed by "\n", so CRLF files come back with
				// LF endings.
				confFileContent = confFileContent.concat(line).concat("\n");
				line = br.readLine();
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			resultMap.putString("failMessage", e.getMessage());
			return resultMap;
		} finally {
			try {
				if (br != null) br.close();
			} catch (Throwable e) {
				// 무시
			}
		}

		resultMap.putString("confFileContent", confFileContent);

		return resultMap;
	}

	private boolean isInsideDirectory(File base, File target) throws IOException {
		// The trailing separator keeps a sibling like /srv/snapshot2 from counting as inside
		// /srv/snapshot; the base itself is not inside.
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	private String getAppBase(String id) {
		// The appBase is always webapps under the server's home.
		String catalinaHome = ArgoServerUtil.getArgoServer(id).getPath();
		return getConcatPath(catalinaHome, "webapps");
	}

	@RequestHandler("/snapshot/deleteBackupForRestore")
	public MessageMap deleteBackupForRestore(MessageMap param) {

		// Used after a successful restore to discard the backups once rollback is no longer
		// wanted.
		String backupBaseDir = param.getString("backupBaseDir");
		deleteBackup(backupBaseDir);
		return new MessageMap();
	}

	private void rollbackTrace(MessageMap trace, String backupBaseDir, MessageMap sourceBackupMap) throws Exception {
		ApplicationHandler applicationHandler = new ApplicationHandler();

		// Undoes one trace entry according to its action; deploy calls' result maps are ignored,
		// so only thrown exceptions count as failures.
		String action = trace.getString(ACTION);
		String origin = trace.getString(ORIGIN);
		String backup = trace.getString(BACKUP);
		String id = null;
		if (trace.containsKey(ID))
			id = trace.getString(ID);

		if (OVERWRITE_FILE.equals(action)) {
			// Entries without an id come from the source restore, whose backups are in
			// sourceBackupMap.
			if (id == null) {
				String backupPath = sourceBackupMap.getString(origin);
				FileUtils.copyFile(new File(backupPath), new File(origin));
			}
			else {
				String catalinaHome = ArgoServerUtil.getArgoServer(id).getPath();
				String backupDir = getConcatPath(backupBaseDir, "config", id);
				// Uses the explicit backup when recorded, as for htdocs; otherwise mirrors the
				// path, e.g. /srv/was/conf/server.xml becomes
				// <backupBase>/config/<id>/conf/server.xml.
				String backupPath = backup != null ? backup : origin.replace(catalinaHome, backupDir);
				FileUtils.copyFile(new File(backupPath), new File(origin));
			}
		} else if (CREATE_FILE.equals(action)) {
			new File(origin).delete();
		} else if (DELETE_DIR.equals(action)) {
			String backupPath = sourceBackupMap.getString(origin);
			FileUtils.copyDirectory(new File(backupPath), new File(origin));
		} else if (CREATE_DIR.equals(action)) {
			FileUtils.deleteDirectory(new File(origin));
		} else if (DEPLOY.equals(action)) {
			// For DEPLOY the origin holds the context path that was deployed.
			MessageMap param = new MessageMap();
			param.putString("serverName", id);
			param.putString("path", origin);
			applicationHandler.undeploy(param);
		} else if (DEPLOY_EE.equals(action)) {
			MessageMap param = new MessageMap();
			param.putString("serverName", id);
			param.putString("docBase", origin);
			applicationHandler.undeployEE(param);
		} else if (UNDEPLOY.equals(action)) {
			MessageMap param = new MessageMap();
			param.putString("serverName", id);
			param.putString("contextPath", origin);
			param.putString("docBase", backup);
			// Reuses the descriptor saved by backupWasForRestore, "/" stored as ROOT.xml, and
			// sends it as masterContents only when that file exists.
			File descriptorBackup = new File(getConcatPath(backupBaseDir, "config", id, "app", "conf", "std", ("/".equals(origin) ? "ROOT" : origin) + ".xml"));
			if (descriptorBackup.isFile()) param.putByteArray("masterContents", FileUtils.readFileToByteArray(descriptorBackup));
			applicationHandler.deploy(param);
		} else if (UNDEPLOY_EE.equals(action)) {
			MessageMap param = new MessageMap();
			param.putString("serverName", id);
			param.putString("docBase", origin);
			applicationHandler.deployEE(param);
		} else if (UNDEPLOY_WITH_FILE.equals(action)) {

			// For this action the origin holds the application's baseName; a backed-up war is
			// preferred over a directory.
			String baseName = origin;
			String backupDir = getConcatPath(backupBaseDir, "config", id);
			String appBaseBackupPath = getConcatPath(backupDir, "webapps");
			String fileName = getConcatPath(appBaseBackupPath, baseName + ".war");
			String dirName = getConcatPath(appBaseBackupPath , baseName);
			String appBasePath = getAppBase(id);

			if (new File(fileName).exists()) {
				String originPath = getConcatPath(appBasePath, baseName + ".war");
				FileUtils.copyFile(new File(fileName) , new File(originPath) ) ;

			} else if (new  File(dirName).exists()){
				String originPath = getConcatPath(appBasePath, baseName);
				FileUtils.copyDirectory(new  File(dirName) , new File(originPath) ) ;

			}

		}

	}
}
