/*
 * Serves monitoring requests that create, list, inspect, download and delete three kinds of
 * diagnostic files for a managed server: thread dumps, heap dumps and active-service dumps. Each
 * kind lives in its own folder under a dump home resolved from the server's log settings, and each
 * dump can have a companion file with the same name plus ".status" holding CPU, memory, heap,
 * thread pool and datasource figures read over JMX. Create requests first prune old dumps, then
 * build the target name, write the status file, and then produce the dump, either through the
 * server's bin "/dump" script or, for active services, by writing JMX data directly. Status,
 * download, delete and existence requests rebuild the path from the server name and a
 * client-supplied file name and check that it stays inside the expected dump folder.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.env.Environment;
import argo.agent.common.executor.CommandExecutor;
import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;
import argo.agent.common.util.SystemUtil;
import argo.common.util.DateFormatUtil;
import argo.common.util.FileUtil;
import argo.node.agent.server.common.ArgoServer;
import argo.node.agent.server.jmx.JMXConnection;
import argo.node.agent.server.util.ArgoServerUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.remote.JMXConnector;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DumpHandler {
	private static final Logger logger = LoggerFactory.getLogger(DumpHandler.class);
	/**
	 * Time in epoch milliseconds of the last accepted heap dump request, kept per handler
	 * instance; starting at 0 lets the first request through.
	 */
	private long lastCallTime = 0;
	private static final String THREAD_DUMP_DIR = "tdump";
	private static final String HEAP_DUMP_DIR = "hdump";
	private static final String SERVICE_DUMP_DIR = "sdump";
	/**
	 * These suffixes are appended after an underscore to each generated dump name and are also the
	 * lowercase endings dumpCountLimit matches when pruning.
	 */
	private static final String THREAD_DUMP_SUF = "tdump.txt";
	private static final String HEAP_DUMP_SUF = "hdump.hprof";
	private static final String SERVICE_DUMP_SUF = "sdump.txt";
	private static final String STATUS_DUMP_SUF = ".status";
	/**
	 * Default count when a request gives none; dumpCountLimit treats 0 as no limit, so nothing is
	 * pruned.
	 */
	private static final int DUMP_LIMIT_COUNT = 0;
	
	
	@RequestHandler("/monitoring/callThreadDump")
	public MessageMap callThreadDump(MessageMap param){
		
		// 서버 ID
		String id = param.getString("serverName");
		
		// return result
		MessageMap returnPack = new MessageMap();
		// The request's dumpType decides the folder and suffix in getDumpFilePathName ("t", "h" or
		// "s"), but the pruning below always targets the thread dump folder.
		ArgoServer argoServer = ArgoServerUtil.getArgoServer(id);
		String path = argoServer.getPath();
		
		//dump 수 제한.
		int count = param.containsKey("count") ? param.getInt("count") : DUMP_LIMIT_COUNT;
		String threadDumpDir = getDumpDir(path, THREAD_DUMP_DIR);
		// Pruning runs before the new file is named so there is room for it: with count 3, at most
		// two older thread dumps survive and the new one makes three.
		dumpCountLimit(threadDumpDir, THREAD_DUMP_SUF, count);
		
		//dumpDate로 파일이름 만들기(파일이름(_파일타입)(.확장자))
		String dumpDate = param.containsKey("dumpDate") ? param.getString("dumpDate") : null;
		String dumpFileName = null;
		if(dumpDate != null) {
			// Turns a dumpDate shaped "yyyy-MM-dd HH:mm:ss" into "yyyyMMdd-HHmmss" by removing
			// hyphens, turning the space into a hyphen and dropping colons, which matches the
			// timestamp getDumpFilePathName would otherwise generate from the agent's clock.
			dumpFileName = argoServer.getId() + "_" + dumpDate.replace("-", "").replace(" ", "-").replace(":","");
		}
		
		// fileName 생성
		String fileName = getDumpFilePathName(id, param.getString("dumpType"), dumpFileName);
		
		// 상태 파일 저장
		statusDump(id, fileName);
		
		// 경로를 제외한 파일 이름
		fileName = FileUtil.getFileName(fileName);
		// file을 생성할 수 있는지 검사
		if (fileName == null) {	
			// A null name stops the request before any dump is attempted, though statusDump has
			// already run.
			returnPack.putString("result",	"FAIL");
 			returnPack.putString("failMessage", "The file does not exist.");
 		} else {
 			
 			// IBM VM 일 경우
			if (Environment.isIbmVm()) {
				// On an IBM VM the script gets "it" and an empty name, so the output name cannot
				// be chosen; the script's result is kept unless the rename step below finds
				// nothing, in which case FAIL replaces it.
				returnPack = callDumpShell(ArgoServerUtil.getArgoServer(id).getPath(), new String[] { "it", "" });		
				// 생성된 파일중에 tmp가 붙은걸 rename
				File[] fileList = FileUtil.getDirList(threadDumpDir);
				boolean sucessChange = false;
				if (fileList != null) {
					List<File> tmpFileList = new ArrayList<File>();
					for (File f : fileList) {
						// Only ".tmp" files in the thread dump folder are taken as candidates for
						// the file the script just produced.
						if (f.getName().endsWith(".tmp")) {
							tmpFileList.add(f);
						}
					}	
					if (tmpFileList.size() >= 1) {
						// 마지막에 생성된 파일을 파일명을 비교해서 찾음
						File latestFile = null;
						for (File f : tmpFileList) {
							if (latestFile == null) {
								latestFile = f;
							} else {
								// Names are compared lexicographically and the greater kept; each
								// loser is deleted as it is passed, so only one ".tmp" file
								// remains. With a.tmp, c.tmp, b.tmp in that order, a.tmp is
								// deleted when c.tmp arrives and b.tmp is deleted when compared
								// with c.tmp.
								if (f.getName().compareTo(latestFile.getName()) > 0) {
									latestFile.delete();
									latestFile = f;
								} else {
									f.delete();
								}
							}
						}
						//rename
						File newFile = new File(threadDumpDir+"/"+fileName);
						if(latestFile != null){
							// Renaming to the computed name pairs the dump with the status file
							// already written under that name.
							latestFile.renameTo(newFile);
							sucessChange = true;
						}
					} else {
						logger.error("tmp thread dump file does not exist.");
					}
				} else {
					logger.error("thread dump file List is null.");
				}

				if (!sucessChange) {
					//해당되는 thread dump 파일이 없다면 status파일을 삭제한다. 
					File statusFile = new File(threadDumpDir+"/"+fileName+".status");
					if (statusFile.exists()) {
						statusFile.delete();
					}
					logger.error("the matched thread dump file cannot find. Status dump file is deleted.");
					String failMessage = "cannot find matched thread dump file.";
					returnPack.putString("result", "FAIL");
					returnPack.putString("failMessage", failMessage);
				}
				
			} else {
				// This returns before the script runs, but the status file has already been
				// written.
				if (SystemUtils.IS_JAVA_1_5) {
					MessageMap p = new MessageMap();
					p.putString("result", "FAIL");
					p.putString("failMessage", "dumpHeap only works on a Sun Java 1.6+ VM");
					return p;
				}
				//Dump를 생성하는 shell을 호출
				returnPack = callDumpShell(ArgoServerUtil.getArgoServer(id).getPath(), new String[]{param.getString("dumpType"), fileName});
			}
		}
		return returnPack;
	}
	
	@RequestHandler("/monitoring/callHeapDump")
	public MessageMap callHeapDump(MessageMap param) throws IOException {
		// 서버 ID
		String id = param.getString("serverName");
		
		ArgoServer argoServer = ArgoServerUtil.getArgoServer(id);
		String path = argoServer.getPath();
		
		// heapDump 시간간격 체크
		long curTime = System.currentTimeMillis();
		// With a call accepted at time 0, one at 9,999 ms is refused and one at 10,000 ms passes.
		// The time is stored before any later check, so a request that fails further on still
		// restarts the 10 second window.
		if ((curTime - lastCallTime) < 10000) {
			MessageMap p = new MessageMap();
			p.putString("result", "FAIL");
			p.putString("failMessage", "please wait 10 sec. from last request...");
			return p;
		}
		lastCallTime = curTime;
		
		//dump 수 제한.
		int count = param.containsKey("count") ? param.getInt("count") : DUMP_LIMIT_COUNT;
		String hdumpDir = getDumpDir(path, HEAP_DUMP_DIR);
		// Same pruning as for thread dumps, applied to the heap folder and its ".hprof" suffix.
		dumpCountLimit(hdumpDir, HEAP_DUMP_SUF, count);
		
		//dumpDate로 파일이름 만들기(파일이름(_파일타입)(.확장자))
		String dumpDate = param.containsKey("dumpDate") ? param.getString("dumpDate") : null;
		String dumpFileName = null;
		if(dumpDate != null){
			dumpFileName = argoServer.getId() + "_" + dumpDate.replace("-", "").replace(" ", "-").replace(":","");
		}
		// fileName 생성
		String fileName = getDumpFilePathName(id, param.getString("dumpType"), dumpFileName);
		
		// 상태 파일 저장
		statusDump(id, fileName);
		
		// 경로를 제외한 파일 이름
		fileName = FileUtil.getFileName(fileName);
		// file을 생성할 수 있는지 검사
		if (fileName == null) {	
			// Unlike the other create paths, this failure carries no failMessage.
			MessageMap p = new MessageMap();
			p.putString("result", "FAIL");
			return p;
		}
		
		if (Environment.isIbmVm()) {
			// On an IBM VM heap dumps are requested only on AIX, with the "ih" argument; any other
			// system gets FAIL without the script being run.
			if (SystemUtils.IS_OS_AIX) {
				return callDumpShell(ArgoServerUtil.getArgoServer(id).getPath(), new String[]{"ih", fileName});
 			} else {
 				MessageMap p = new MessageMap();
 				p.putString("result", "FAIL");
 				p.putString("failMessage", "not supported O/S");
 				return p;
 			}
		}else {
			//Dump를 생성하는 shell을 호출
			return callDumpShell(ArgoServerUtil.getArgoServer(id).getPath(), new String[]{param.getString("dumpType"), fileName});
		}
	}
	
	@RequestHandler("/monitoring/callActiveServiceDump")
	public MessageMap callActiveServiceDump (MessageMap param){
		MessageMap returnPack = new MessageMap();
		String result = "FAIL";
		JMXConnector connector = null;
		
		// The type is fixed to "s" below, so any dumpType in the request is not used here.
		ArgoServer argoServer = ArgoServerUtil.getArgoServer(param.getString("serverName"));
		// 서버 경로
		String path = argoServer.getPath();
		// 서버 id
		String id = argoServer.getId();
		
		//dump 수 제한.
		int count = param.containsKey("count") ? param.getInt("count") : DUMP_LIMIT_COUNT;
		String dumpDir = getDumpDir(path, SERVICE_DUMP_DIR);
		dumpCountLimit(dumpDir, SERVICE_DUMP_SUF, count);
		
		//dumpDate로 파일이름 만들기(파일이름(_파일타입)(.확장자))
		String dumpDate = param.containsKey("dumpDate") ? param.getString("dumpDate") : null;
		String dumpFileName = null;
		if(dumpDate != null){
			dumpFileName = argoServer.getId() + "_" + dumpDate.replace("-", "").replace(" ", "-").replace(":","");
		}
		
		// fileName 생성
		String fileName = getDumpFilePathName(param.getString("serverName"), "s", dumpFileName);
		
		// 상태 파일 저장
		statusDump(param.getString("serverName"), fileName);
		
		// 경로를 제외한 파일 이름
		fileName = FileUtil.getFileName(fileName);
		// file을 생성할 수 있는지 검사
		if (fileName == null) {	
			returnPack.putString("result",	"FAIL");
 			returnPack.putString("failMessage", "The file does not exist.");
 		} else {
 			// dump를 생성 dumpStatus 파일과 다르게 저장함
			try {
				// The dump content comes straight from this JMX connection instead of a script;
				// statusDump used its own separate connection.
				connector = JMXConnection.getConnection(id);
				MBeanServerConnection mbsc = connector.getMBeanServerConnection();
				ObjectName mbeanName	= new ObjectName("Argo:type=ActiveService");
				// ActiveServiceList is expected to be a List of Maps; another shape throws a
				// ClassCastException that the catch below turns into FAIL.
				List activeServiceList = (List) mbsc.getAttribute(mbeanName, "ActiveServiceList");
				
				// 실제 file작성
				File dumpFolder = new File(dumpDir + "/");
	            StringBuilder activeServiceAtr = new StringBuilder();
				 // 시간 정보 적어두고 
				activeServiceAtr.append("time: "+DateFormatUtil.timestamp()+"\n");
	            activeServiceAtr.append("[ID][Name][State][Cpu][ObjHash][Txid][Service][Elalsed][Sql][sqlCount][rsCount][rsTotalCount]\n");
	            activeServiceAtr.append("---------------------------------------------------------------------------------------------\n");
	  		    for (int i=0;i< activeServiceList.size(); i++){
	  		    	 Map activeServiceMap = (Map) activeServiceList.get(i);
	  		    	 // Each row writes twelve values in a fixed key order, each cast to String and
	  		    	 // separated by " | "; a key with no value appends "null".
	  		    	 activeServiceAtr.append((String)activeServiceMap.get("id")).append(" | ")
	  		    					 .append((String)activeServiceMap.get("name")).append(" | ")
	  		    					 .append((String)activeServiceMap.get("stat")).append(" | ")
	  		    					 .append((String)activeServiceMap.get("cpu")).append(" | ")
	  		    					 .append((String)activeServiceMap.get("serverName")).append(" | ")
	  		    					 .append((String)activeServiceMap.get("txid")).append(" | ")
	  		    					 .append((String)activeServiceMap.get("service")).append(" | ")
	  		    					 .append((String)activeServiceMap.get("elapsed")).append(" | ")
	  		    					 .append((String)activeServiceMap.get("sql")).append(" | ")
	  		    					 .append((String)activeServiceMap.get("sqlCount")).append(" | ")
	  		    					 .append((String)activeServiceMap.get("rsCount")).append(" | ")
	  		    					 .append((String)activeServiceMap.get("rsTotalCount")).append(" | ").append("\n")
	  		    					 .append("---------------------------------------------------------------------------------------------\n");
	  			}
		   		// The file goes into the service dump folder under the bare name, so it sits
		   		// beside the status file written earlier.
		   		FileUtil.fileWrite(dumpFolder.getAbsolutePath(),fileName, activeServiceAtr.toString()); 
		   		result = "SUCCESS";
			} 
			catch (Exception e){
				result = "FAIL";
				// failMessage is the exception's message, which can be null.
				returnPack.putString("failMessage", e.getMessage());
				logger.error(e.getMessage());
			} 
			finally {
				if(connector	!=	null){
					try {
						connector.close();
					} catch (IOException ie) {
						 // A close failure marks the whole request FAIL even when the file was
						 // already written.
						 result = "FAIL";
						returnPack.putString("failMessage", ie.getMessage());
						logger.error(ie.getMessage());
					}
				}
			}
			returnPack.putString("result",	result);
 		}
 		
 		return returnPack;
	}


	@RequestHandler("/monitoring/getDumpStatus")
	public MessageMap retrieveDumpStatus(MessageMap param){
		MessageMap returnPack = new MessageMap();
		
		String fileName    = param.getString("fileName");
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String path = "";
		
		// The kind is chosen by the first of "tdump", "hdump", "sdump" found in the name, checked
		// in that order, and the matching extension is added if absent, so "srv_x_tdump" and
		// "srv_x_tdump.txt" both read "srv_x_tdump.txt.status". When none matches, path stays
		// empty.
		if (fileName.indexOf("tdump") > -1){
			path = getDumpDir(catalinaHome, THREAD_DUMP_DIR);
			if (!fileName.endsWith(".txt")) {
				fileName = fileName.concat(".txt");
			}
		} else if (fileName.indexOf("hdump") > -1) {
			path = getDumpDir(catalinaHome, HEAP_DUMP_DIR);
			if (!fileName.endsWith(".hprof")) {
				fileName = fileName.concat(".hprof");
			}
		} else if (fileName.indexOf("sdump") > -1 ){
			path = getDumpDir(catalinaHome, SERVICE_DUMP_DIR);
			if (!fileName.endsWith(".txt")) {
				fileName = fileName.concat(".txt");
			}
		}
		
		try {
			// Rejects names that resolve outside the chosen folder, such as ones with "../"
			// segments.
			if (!isInDumpDir(path, new File(path + "/" + fileName + ".status"))) {
				returnPack.putString("result", "FAIL");
				returnPack.putString("failMessage", "file path is not correct.");
				return returnPack;
			}
		} catch (IOException e) {
			logger.error(e.getMessage());
			returnPack.putString("result", "FAIL");
			returnPack.putString("failMessage", e.getMessage());
			return returnPack;
		}
		
		StringBuffer data = FileUtil.readString(path, fileName+".status");
		returnPack.putString("status", data.toString());
		
		return returnPack;
	}

	@RequestHandler("/monitoring/retrieveThreadDumpList")
	public MessageMap retrieveThreadDumpList(MessageMap param) throws IOException {
		MessageMap returnPack = new MessageMap();

		// Three parallel lists; index i in each describes the same file.
		List<String> name = new ArrayList<String>();
		List<String> size = new ArrayList<String>();
		List<String> status = new ArrayList<String>();

		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();

		File[] fileList = FileUtil.getDirList(getDumpDir(catalinaHome, THREAD_DUMP_DIR));
		if (fileList != null) {
			for (File f : fileList) {
				// Status files end in ".status", not ".txt", so they are not listed as dumps
				// themselves.
				if (f.getName().endsWith(".txt")) {
					name.add(f.getName());
					size.add("" + f.length());
					// "true" when the companion "<name>.status" file exists beside the dump.
					status.add(Boolean.toString(new File(f.getAbsoluteFile()+".status").exists()));
				}
			}
		}
		returnPack.putStringList("name", name);
		returnPack.putStringList("size", size);
		returnPack.putStringList("status", status);
		return returnPack;
	}

	@RequestHandler("/monitoring/retrieveHeapDumpList")
	public MessageMap retrieveHeapDumpList(MessageMap param) throws IOException {
		MessageMap returnPack = new MessageMap();

		List<String> name = new ArrayList<String>();
		List<String> size = new ArrayList<String>();
		List<String> status = new ArrayList<String>();

		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();

		File[] fileList = FileUtil.getDirList(getDumpDir(catalinaHome, HEAP_DUMP_DIR));
		if (fileList != null) {
			for (File f : fileList) {
				// Only ".hprof" files are listed, which again leaves out the ".hprof.status"
				// companions.
				if (f.getName().endsWith(".hprof")) {
					name.add(f.getName());
					size.add("" + f.length());
					status.add(Boolean.toString(new File(f.getAbsoluteFile()+".status").exists()));
					
				}
			}
		}
		returnPack.putStringList("name", name);
		returnPack.putStringList("size", size);
		returnPack.putStringList("status", status);
		return returnPack;
	}
	

	@RequestHandler("/monitoring/retrieveActiveServiceDumpList")
	public MessageMap retrieveActiveServiceDumpList(MessageMap param) throws IOException {
		MessageMap returnPack = new MessageMap();

		List<String> name = new ArrayList<String>();
		List<String> size = new ArrayList<String>();
		List<String> status = new ArrayList<String>();

		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();

		// Same listing as for thread dumps, over the active-service folder.
		File[] fileList = FileUtil.getDirList(getDumpDir(catalinaHome, SERVICE_DUMP_DIR));
		if (fileList != null) {
			for (File f : fileList) {
				if (f.getName().endsWith(".txt")) {
					name.add(f.getName());
					size.add("" + f.length());
					status.add(Boolean.toString(new File(f.getAbsoluteFile()+".status").exists()));
				}
			}
		}
		returnPack.putStringList("name", name);
		returnPack.putStringList("size", size);
		returnPack.putStringList("status", status);
		return returnPack;
	}
	
	@RequestHandler("/monitoring/deleteHeapDump")
	public MessageMap deleteHeapDump(MessageMap param) throws IOException {
		
		String delfileName    = param.getString("delfileName");
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		
		
		if (!delfileName.endsWith(".hprof")) {
			delfileName = delfileName.concat(".hprof");
		}
		
		StringBuffer sb = new StringBuffer();
		String dumpFilePath = sb.append(getDumpDir(catalinaHome, HEAP_DUMP_DIR) + "/").append(delfileName).toString();
		
		logger.info(dumpFilePath);

		File delFile = new File(dumpFilePath);
		
		// dumpDir 정상체크
		boolean isUsingSimbolicLink = Boolean.parseBoolean(Environment.getProperty("server.logs.dir.simbolic.link", "false"));
		if (!isUsingSimbolicLink && !delFile.getAbsolutePath().equals(delFile.getCanonicalPath())) {
			MessageMap p = new MessageMap();
			p.putString("result", "FAIL");
			p.putString("failMessage", "file path is not correct.");
			return p;
		}
		if (!delFile.exists()) {
			MessageMap p = new MessageMap();
			p.putString("result", "FAIL");
			p.putString("failMessage", "file '" + delFile.getName() + "' does not exist.");
			return p;
		}
		
		// The delete result is not checked; SUCCESS is returned once the file existed.
		delFile.delete();
		// Removes the companion status file if one exists.
		deleteStatusFile(dumpFilePath);
		
		MessageMap p = new MessageMap();
		p.putString("result", "SUCCESS");
		return p;
	}

	@RequestHandler("/monitoring/deleteThreadDump")
	public MessageMap deleteThreadDump(MessageMap param) throws IOException {
		String delfileName    = param.getString("delfileName");
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String threadDumpDir = getDumpDir(catalinaHome, THREAD_DUMP_DIR);

		if (!delfileName.endsWith(".txt")) {
			delfileName = delfileName.concat(".txt");
		}
		
		File delFile = new File(threadDumpDir + "/" + delfileName);
		// dumpDir 정상체크
		boolean isUsingSimbolicLink = Boolean.parseBoolean(Environment.getProperty("server.logs.dir.simbolic.link", "false"));
		// Same path check as deleteHeapDump, against the thread dump folder.
		if (!isUsingSimbolicLink && !delFile.getAbsolutePath().equals(delFile.getCanonicalPath())) {
			MessageMap p = new MessageMap();
			p.putString("result", "FAIL");
			p.putString("failMessage", "file path is not correct.");
			return p;
		}
		if (!delFile.exists()) {
			MessageMap p = new MessageMap();
			p.putString("result", "FAIL");
			p.putString("failMessage", "file '" + delFile.getName() + "' does not exist.");
			return p;
		}
		
		delFile.delete();
		deleteStatusFile(threadDumpDir + "/" + delfileName);
		
		MessageMap p = new MessageMap();
		p.putString("result", "SUCCESS");
		return p;
	}

	@RequestHandler("/monitoring/deleteActiveServiceDump")
	public MessageMap deleteActiveServiceDump(MessageMap param) throws IOException {
		String delfileName    = param.getString("delfileName");
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		
		if (!delfileName.endsWith(".txt")) {
			delfileName = delfileName.concat(".txt");
		}
		
		String dumpDir = getDumpDir(catalinaHome, SERVICE_DUMP_DIR);
		File delFile = new File(dumpDir + "/" + delfileName);
		// dumpDir 정상체크
		boolean isUsingSimbolicLink = Boolean.parseBoolean(Environment.getProperty("server.logs.dir.simbolic.link", "false"));
		// Same path check, against the active-service dump folder.
		if (!isUsingSimbolicLink && !delFile.getAbsolutePath().equals(delFile.getCanonicalPath())) {
			MessageMap p = new MessageMap();
			p.putString("result", "FAIL");
			p.putString("failMessage", "file path is not correct.");
			return p;
		}
		if (!delFile.exists()) {
			MessageMap p = new MessageMap();
			p.putString("result", "FAIL");
			p.putString("failMessage", "file '" + delFile.getName() + "' does not exist.");
			return p;
		}
		
		delFile.delete();
		deleteStatusFile(dumpDir + "/" + delfileName);
		
		MessageMap p = new MessageMap();
		p.putString("result", "SUCCESS");
		return p;
	}
	
	@RequestHandler("/monitoring/downloadHeapDump")
	public DiskFile downloadHeapDump(MessageMap param) throws IOException {
		
		String downloadfileName    = param.getString("downloadFileName");
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		
		
		if (!downloadfileName.endsWith(".hprof")) {
			downloadfileName = downloadfileName.concat(".hprof");
		}
		
		StringBuffer sb = new StringBuffer();
		String heapDumpDir = getDumpDir(catalinaHome, HEAP_DUMP_DIR);
		String dumpFilePath = sb.append(heapDumpDir + "/").append(downloadfileName).toString();

		File downloadFile = new File(dumpFilePath);
		// Only the location is checked; the file need not exist before it is handed to DiskFile.
		if (!isInDumpDir(heapDumpDir, downloadFile)) {
			throw new IOException("file path is not correct.");
		}
		return new DiskFile(downloadFile.getName(), downloadFile);
	}
	
	@RequestHandler("/monitoring/downloadThreadDump")
	public DiskFile downloadThreadDump(MessageMap param) throws IOException {
		
		String downloadfileName    = param.getString("downloadFileName");
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		
		
		if (!downloadfileName.endsWith(".txt")) {
			downloadfileName = downloadfileName.concat(".txt");
		}
		
		String threadDumpDir = getDumpDir(catalinaHome, THREAD_DUMP_DIR);
		File downloadFile = new File(threadDumpDir + "/" + downloadfileName);
		if (!isInDumpDir(threadDumpDir, downloadFile)) {
			throw new IOException("file path is not correct.");
		}
		return new DiskFile(downloadFile.getName(), downloadFile);
	}

	@RequestHandler("/monitoring/downloadActiveServiceDump")
	public DiskFile downloadActiveServiceDump(MessageMap param) throws IOException {
		
		String downloadfileName    = param.getString("downloadFileName");
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		
		
		if (!downloadfileName.endsWith(".txt")) {
			downloadfileName = downloadfileName.concat(".txt");
		}
		
		String serviceDumpDir = getDumpDir(catalinaHome, SERVICE_DUMP_DIR);
		File downloadFile = new File(serviceDumpDir + "/" + downloadfileName);
		if (!isInDumpDir(serviceDumpDir, downloadFile)) {
			throw new IOException("file path is not correct.");
		}
		return new DiskFile(downloadFile.getName(), downloadFile);
	}
	
	@RequestHandler("/monitoring/downloadDumpStatus")
	public DiskFile downloadDumpStatus(MessageMap param) throws IOException {
		
		String fileName = param.getString("downloadFileName");
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String path = "";
		
		if (fileName.indexOf("tdump") > -1){
			path = getDumpDir(catalinaHome, THREAD_DUMP_DIR);
			if (!fileName.endsWith(".txt")) {
				fileName = fileName.concat(".txt");
			}
		} else if (fileName.indexOf("hdump") > -1) {
			path = getDumpDir(catalinaHome, HEAP_DUMP_DIR);
			if (!fileName.endsWith(".hprof")) {
				fileName = fileName.concat(".hprof");
			}
		} else if (fileName.indexOf("sdump") > -1 ){
			path = getDumpDir(catalinaHome, SERVICE_DUMP_DIR);
			if (!fileName.endsWith(".txt")) {
				fileName = fileName.concat(".txt");
			}
		}
		
		// Points at the status companion of the resolved dump name, not at the dump itself.
		File downloadFile = new File(path +"/"+fileName+".status");
		if (!isInDumpDir(path, downloadFile)) {
			throw new IOException("file path is not correct.");
		}
		return new DiskFile(downloadFile.getName(), downloadFile);
	}
	
	@RequestHandler("/monitoring/checkDumpFileExists")
	public MessageMap checkDumpFileExists(MessageMap param) throws IOException {
		MessageMap result = new MessageMap();
		
		String downloadfileName    = param.getString("downloadFileName");
		String downloadFileType	= param.getString("downloadFileType");
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		
		// ".txt" is always added because only thread and active-service dumps are handled here.
		if (!downloadfileName.endsWith(".txt")) {
			downloadfileName = downloadfileName.concat(".txt");
		}
		
		File downloadFile = null;
		if ("threadDump".equalsIgnoreCase(downloadFileType)) {
			String threadDumpDir = getDumpDir(catalinaHome, THREAD_DUMP_DIR);
			downloadFile = new File(threadDumpDir + "/" + downloadfileName);
			if (!isInDumpDir(threadDumpDir, downloadFile)) {
				downloadFile = null;
			}
			
		} else if ("activeServiceDump".equalsIgnoreCase(downloadFileType)) {
			String serviceDumpDir = getDumpDir(catalinaHome, SERVICE_DUMP_DIR);
			downloadFile = new File(serviceDumpDir + "/" + downloadfileName);
			if (!isInDumpDir(serviceDumpDir, downloadFile)) {
				downloadFile = null;
			}
			
		} else {
			// An unknown type leaves downloadFile null, so the checks below also report FAIL and
			// status_exists "N".
			result.putString("result", "FAIL");
		}

		if (downloadFile != null && downloadFile.exists()) {
			result.putString("result", "SUCCESS");
		} else {
			result.putString("result", "FAIL");
		} 
		
		// status_exists is "Y" only when the dump path passed the folder check and its ".status"
		// file exists, whether or not the dump file itself exists.
		File statusFile = downloadFile != null ? new File(downloadFile.getAbsolutePath()+".status") : null;
		if (statusFile != null && statusFile.exists()) {
			result.putString("status_exists", "Y");
		} else {
			result.putString("status_exists", "N");
		}
		
		return result;
	}
	
	/**
	 * 새 dump를 위해 최신 (count - 1)개만 남기고 나머지 dump와 status 파일을 삭제
	 */
	private void dumpCountLimit(String path, final String suf, int count) {
		// A count of 0 disables pruning.
		if (count != 0) {
			File dumpDir = new File(path);
			if (dumpDir.exists()) {
				File[] fileList = dumpDir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// Lowercasing the name makes the match case-insensitive against the
						// lowercase suffixes.
						return name.toLowerCase().endsWith(suf);
					}
				});

				// Pruning starts once the folder holds count or more dumps.
				if (fileList.length >= count) {
					// Sorts newest first by last-modified time.
					Arrays.sort(fileList, new Comparator<File>() {
						@Override
						public int compare(File o1, File o2) {
							if (o1.lastModified() > o2.lastModified()) {
								return -1;
							} else if (o1.lastModified() < o2.lastModified()) {
								return 1;
							}
							return 0;
						}
					});
					// Deletes from the oldest end down to index count-1, keeping indexes 0 to
					// count-2: with count 3 and five files, indexes 4, 3 and 2 go and the two
					// newest stay. Each dump's status file goes with it.
					for (int i = fileList.length - 1; i >= (count - 1); i--) {
						FileUtil.deleteFile(fileList[i].getAbsolutePath()+".status");
						fileList[i].delete();
					}
				}
			}
		}
	}

	/**
	 * This form always creates the folder, so even list and download requests leave an empty dump
	 * folder behind.
	 */
	String getDumpDir(String catalinaHome, String dumpDir) {
		return getDumpDir(catalinaHome, dumpDir, true);
	}

	String getDumpHome(String catalinaHome) {
		MessageMap logDirInfo = ArgoServerUtil.getLogDirInfo(catalinaHome);
		String path = null;
		// DUMP_HOME wins over LOG_HOME; without either, the server path's "logs" folder is used.
		if (logDirInfo.containsKey("DUMP_HOME")) {
			path = logDirInfo.getString("DUMP_HOME");
		} else if (logDirInfo.containsKey("LOG_HOME")) {
			path = logDirInfo.getString("LOG_HOME");
		} else {
			path = FileUtil.makeFilePath(catalinaHome, "logs");
		}
		
		return path;
	}

	String getDumpDir(String catalinaHome, String dumpDir, boolean makeDir) {
		String result = FileUtil.makeFilePath(getDumpHome(catalinaHome), dumpDir);
		if (makeDir) {
			File file = new File(result);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return result;
	}

	String getDumpFilePathName(String id, String type, String dumpFileName) {
		ArgoServer argoServer = ArgoServerUtil.getArgoServer(id);
		
		// 서버 경로
		String path = argoServer.getPath();
		String dumpPath = "";
		
		StringBuffer fileName = new StringBuffer();
 		
		// 서버 ID
		String objId = argoServer.getId();
		// 서버id + 날짜  +_+  타입 + 확장자
 		FastDateFormat df = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
 		       
 		if (dumpFileName == null) {
 			// The default name is the server id, an underscore and the current local time as
 			// yyyyMMdd-HHmmss.
 			fileName.append(objId).append("_").append(df.format(System.currentTimeMillis()));	
 		} else {
 			// dumpFileName 이 있으면 현재 dump 파일 이름을 따라감
 			fileName.append(dumpFileName);
 		}
 		
		// The type picks folder and suffix; for any other type dumpPath stays as set above and no
		// suffix is added. With id "srv" and type "t" the result is the tdump folder plus
		// "srv_<yyyyMMdd-HHmmss>_tdump.txt".
		if ("t".equals(type)){
			dumpPath = getDumpDir(path, THREAD_DUMP_DIR);
			fileName.append("_").append(THREAD_DUMP_SUF);
		} else if ("h".equals(type)) {
			dumpPath = getDumpDir(path, HEAP_DUMP_DIR);
			fileName.append("_").append(HEAP_DUMP_SUF);
		} else if ("s".equals(type)) {
			dumpPath = getDumpDir(path, SERVICE_DUMP_DIR);
			fileName.append("_").append(SERVICE_DUMP_SUF);
		}
		// the last part of the name only, so the dump and its status file stay in the dump folder
		return FileUtil.makeFilePath(dumpPath, FileUtil.getFileName(fileName.toString()));
	}
	
	/**
	 * DUMP 파일 이름과 동일한 status 파일 덤프
	 * @param id
	 * @param dumpFileName
	 */
	private boolean statusDump(String id, String dumpFileName){
		JMXConnector connector = null;
		MBeanServerConnection mbsc = null;
		try {
			connector = JMXConnection.getConnection(id);
			StringBuffer statusText = new StringBuffer();
			// jmx 이용한 데이터 필요한거만큼 setting
			mbsc = connector.getMBeanServerConnection();
			
			// CPU / Memory 사용량 
			float cpu = (float)SystemUtil.getCpuUsage();
			float memory = (float)SystemUtil.getMemoryUsage();
			statusText.append("--------------------------");
			statusText.append("\nMachine Info\n");
			statusText.append("[cpuUsage:"+cpu + " %]\n");
			statusText.append("[memoryRate:"+memory + " %]\n");
			
			// Memory 상태
			CompositeDataSupport cds 	= (CompositeDataSupport) mbsc.getAttribute(new ObjectName("java.lang:type=Memory"), "HeapMemoryUsage");
			Object 				 maxHeap	= cds.get("max");
			Object 				 comHeap	= cds.get("committed");
			Object 				 usedHeap= cds.get("used");
			statusText.append("--------------------------");
			statusText.append("\nMemory\n");
			statusText.append("[maxHeap:"+maxHeap + " bytes]\n");
			statusText.append("[committedHeap:"+comHeap + " bytes]\n");
			statusText.append("[usedHeap:"+usedHeap + " bytes]\n");
			
			
			// ThreadPool 상태
			Set<ObjectName> threadNames = mbsc.queryNames(new ObjectName("Catalina:type=Executor,*"), null);
			statusText.append("--------------------------");
			statusText.append("\nThreadPool\n");
			for (ObjectName oName : threadNames) {
				String mbeanName = oName.getKeyProperty("name");
				Object maxThreads = mbsc.getAttribute(oName, "maxThreads");
				Object connectionCount = mbsc.getAttribute(oName, "activeCount");
				mbeanName = mbeanName.replaceAll("\"", "");
				statusText.append("{" + mbeanName + "}\n");
				statusText.append("  [maxThreads:" + maxThreads + "]\n");
				statusText.append("  [connectionCount:" + connectionCount + "]\n");
			}
			
			// Datasource 상태
			Set<ObjectName> dsNames 	= mbsc.queryNames(new ObjectName("Catalina:type=DataSource,*"), null);
			statusText.append("--------------------------");
			statusText.append("\nDatasource\n");
			for (ObjectName oName : dsNames) {
	            String name = oName.getKeyProperty("name");
	            String mbeanName = name.replaceAll("\"", "");
	            String context = oName.getKeyProperty("context");
	            
	            if (context == null)
	                context = "";
	            
	            statusText.append("{" + mbeanName + "("+context+")}\n");
	            // Each datasource has its own try, so one lacking these attributes prints N/A and
	            // the rest are still reported.
	            try {
		            Object 	active 		= mbsc.getAttribute(oName, "numActive");
		            Object 	idel 			= mbsc.getAttribute(oName, "numIdle");
		            Object 	max 			= mbsc.getAttribute(oName, "maxActive");
		            statusText.append("  [maxActive:"+ max + "]\n");
		            statusText.append("  [numIdle:"+ idel + "]\n");
		            statusText.append("  [numActive:"+ active + "]\n");
	            }catch (Exception e) {
	            	logger.error(" DATASOURCE PRINT ERR :"+e.getMessage());
	            	statusText.append("  [maxActive:N/A]\n");
		            statusText.append("  [numIdle:N/A]\n");
		            statusText.append("  [numActive:N/A]\n");
	            }
			}
			
			statusText.append("--------------------------");
			// Writes to the full dump path plus ".status", so the status file sits beside the
			// dump.
			FileUtil.fileWrite(dumpFileName+".status", statusText.toString());
		} catch (Exception e) {
			logger.error(" statusDump Exception :"+e.getMessage());
			// Any failure, such as no JMX connection, skips the status file; callers ignore the
			// return value, so the dump still goes ahead.
			return false;
		} finally {
			if (connector != null) {
				try {
					connector.close();
				}catch (IOException ie){
					logger.error(ie.getMessage());
				}
			}
		}
			
		return true;
	}
	
	private boolean isInDumpDir(String dir, File file) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String target = file.getCanonicalPath();
		// The trailing separator makes a sibling folder sharing the prefix fail: a base ending in
		// "tdump" rejects a file under "tdump2".
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	/**
	 * Returns whether a status file was there; the delete result itself is not checked.
	 */
	private boolean deleteStatusFile(String fileName){
		File f = new File(fileName+".status");
		if (f.exists()){
			f.delete();
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Dump를 생성하는 shell을 호출
	 */
	private MessageMap callDumpShell(String catalinaHome, String[] arg) {
		MessageMap resultMap = new MessageMap();
		String errMessage ="";
		String result = "";
		// The server's bin folder is given to CommandExecutor, and the "/dump" command runs with
		// the two arguments from the caller.
		CommandExecutor commandExecutor = new CommandExecutor(catalinaHome + File.separator + "bin");
		int exitValue = commandExecutor.execute("/dump", arg, null, false);
		// Success needs exit value 0 and empty stderr; any stderr output counts as failure and
		// becomes the failMessage.
		if (exitValue == 0 && commandExecutor.getErr().toString().length() <= 0) {
			result = "SUCCESS";
		} else {
			errMessage = commandExecutor.getErr().toString();
			result = "FAIL";
		}
		resultMap.putString("result", result);
		if (!("SUCCESS".equals(result))) { 
			resultMap.putString("failMessage", errMessage);
		}
		return resultMap;
	}
	
}
