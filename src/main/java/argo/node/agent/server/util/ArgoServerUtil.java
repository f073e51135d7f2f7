/*
 * Caches the servers listed in LENA_HOME/etc/info/install-info.xml, and per-server data read from
 * each server's env script and its print-env output. Each cache is reloaded when its source file's
 * modification time or size changes. The public static lookups, LENA_HOME and the install-info
 * port rewrite all go through a replaceable delegate. The nested default delegate calls
 * reloadIfModified and then reads the shared static server map. getEnvInfo runs print-env, parses
 * the JAVA_OPTS and other lines into an EnvInfo, and writes the resulting service port back into
 * install-info.xml, which makes the next server lookup reload the cache. The shared lock guards
 * the install-info stamps and the env-info refresh, while getLogDirInfo synchronizes on the class
 * instead.
 */
package argo.node.agent.server.util;

import argo.agent.common.env.Environment;
import argo.agent.common.exception.RuntimeAgentException;
import argo.agent.common.executor.CommandExecutor;
import argo.agent.common.message.MessageMap;
import argo.common.util.CipherUtil;
import argo.node.agent.server.common.ArgoServer;
import argo.node.agent.server.common.vo.EnvInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * install-info.xml 파일을 파싱해서 ArgoServer 정보를 캐쉬하고 관련 정보를 제공한다.
 */
public class ArgoServerUtil {
    /** ArgoServer id별 정보를 담고 있는 map */
    private static final Map<String, ArgoServer> argoServerInfo = new ConcurrentHashMap<String, ArgoServer>();
    /** 캐시 갱신 동기화를 위한 lock */
    private static final Object lock = new Object();
    /** install-info.xml 파일의 Last Modified Date */
    private static long lastModifed = 0;
    /** install-info.xml 파일의 File Size */
    private static long lastFileSize = 0;
    /** ArgoServer 경로별 로그 디렉토리 정보 */
    private static final Map<String, MessageMap> logHomeMap = new ConcurrentHashMap<String, MessageMap>();
    /**
     * Keys under which createLogDirInfo stores the env file's size and modification time inside
     * each cached MessageMap. getLogDirInfo compares these stored values with the file on disk to
     * decide whether to parse it again.
     */
    private static final String KEY_TIME_STAMP = "timeStamp";
    private static final String KEY_FILE_SIZE = "fileSize";
    /** logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(ArgoServerUtil.class);
    /** env.sh|bat 정보를 담고 있는 map */
    private static final Map<String, EnvInfo> envInfoMap = new ConcurrentHashMap<String, EnvInfo>();
    /** env파일 확장자 */
    private static final String fileExtension = Environment.isWindows() ? ".bat" : ".sh";
    
    /**
     * Starts as the nested default implementation. setDelegater swaps it for every later static
     * call, because server lookups, LENA_HOME and the port rewrite all read this field.
     */
    private static ArgoServerUtilDelegater ARGO_SERVER_UTIL_DELIGATER = new DefaultArgoServerUtilDelegater();
    
    /**
     * ArgoServerUtil 델리게이터를 설정한다.
     * 
     * @param delegater
     */
    public static void setDelegater(ArgoServerUtilDelegater delegater) {
        // A replacement also decides when, or whether, the install-info.xml cache is reloaded,
        // since only the default implementation calls reloadIfModified.
        ARGO_SERVER_UTIL_DELIGATER = delegater;
    }
    
    /**
     * LENA_HOME을 반환한다.
     * 
     * @return LENA_HOME
     */
    public static String getLenaHome() {
    	return ARGO_SERVER_UTIL_DELIGATER.getLenaHome();
    }

    /**
     * conf/agent.conf 파일이 위치한 경로를 반환한다.
     * 
     * @return agent.conf 경로
     */
    public static String getAgentConf() {
        // The agent.conf system property wins when it is set. Otherwise the path is built under
        // LENA_HOME; for example, /opt/lena gives /opt/lena/conf/agent.conf where the separator is
        // '/'.
        return System.getProperty("agent.conf", getLenaHome()+ File.separator+"conf"+File.separator+"agent.conf");
    }

    /**
     * 해당 ArgoServer의 정보를 반환한다.
     * 
     * @param id ArgoServer id
     * @return ArgoServer info
     */
    public static ArgoServer getArgoServer(String id) {
        return ARGO_SERVER_UTIL_DELIGATER.getArgoServer(id);
    }
    
    /**
     * server type에 해당하는 ArgoServer 정보를 반환한다.
     * 
     * @param type server type
     * @return ArgoServer list info
     */
    public static List<ArgoServer> getArgoServerList(String type) {
    	return ARGO_SERVER_UTIL_DELIGATER.getArgoServerList(type);
    }
    
    /**
     * Install 되어 있는 모든 ArgoServer 정보를 리턴한다.
     * 
     * @return ArgoServer list info
     */
    public static List<ArgoServer> getArgoServerList() {
        return ARGO_SERVER_UTIL_DELIGATER.getArgoServerList();
    }
    
    /**
     * ArgoServer 정보를 로딩해서 캐쉬한다.
     */
    protected static void loadArgoServer() {
        // The servers are parsed into a new map that then replaces the cache's entries, so lookups
        // meanwhile never see it empty and servers removed from the file drop out of the cache.
        // If the document fails to parse, the cache ends up empty.
        Map<String, ArgoServer> loaded = new HashMap<String, ArgoServer>();
        
        try {
            // This same path is watched by reloadIfModified and rewritten by modifyServicePort, so
            // the three must stay in step.
            Document document = XmlUtil.createDocument(getLenaHome() + File.separator + "etc" + File.separator + "info" + File.separator + "install-info.xml");
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList serverNodes = (NodeList) xpath.evaluate("//install/servers/server", document, XPathConstants.NODESET);
            
            for (int i = 0; i < serverNodes.getLength(); i++) {
                Element element = (Element) serverNodes.item(i);
                
                try {
                    // Missing tags come back as null. Integer.parseInt(null) then throws, so a
                    // server without a numeric port is skipped by the empty catch below, while the
                    // other servers still load.
                    String id = getTagValueInElement(element, "id");
                    // The host is the agent machine's own address for every server; the XML does
                    // not supply one.
                    String host = Environment.getHostAddress();
                    int port = Integer.parseInt(getTagValueInElement(element, "port"));
                    String type = getTagValueInElement(element, "type");
                    String path = getTagValueInElement(element, "path");
                    // Boolean.parseBoolean returns false for null or any text other than "true"
                    // (ignoring case), so an absent recovery tag means false.
                    boolean recovery = Boolean.parseBoolean(getTagValueInElement(element, "recovery"));
                    String version = getTagValueInElement(element, "version");
                    
                    // If two server elements share an id, the later one in document order replaces
                    // the earlier one.
                    loaded.put(id, new ArgoServer(id, host, port, type, path, recovery, version));
                } catch (Exception error) {
                }
            }
        } catch (Exception error) {
            LOGGER.error("Fail to load install-info.xml", error);
        }
        // putAll runs before retainAll, so ids present in both the old and new sets stay visible
        // throughout. Only ids that vanished from the file are removed at the end.
        argoServerInfo.putAll(loaded);
        argoServerInfo.keySet().retainAll(loaded.keySet());
    }
    
    /**
     * install-info.xml 파일이 수정되었을 경우에는 새롭게 로딩한다.
     */
    protected static void reloadIfModified() {
        File file = new File(getLenaHome() + File.separator + "etc" + File.separator + "info" + File.separator + "install-info.xml");
        // File.lastModified and File.length return 0 for a missing file, which equals the initial
        // stamps, so nothing is loaded until the file exists.
        long currentFileTimeStamp = file.lastModified();
        long currentFileSize = file.length();
        
        // The check and the stamp update happen under the lock, so concurrent callers that see the
        // same change trigger only one load.
        synchronized (lock) {
            // Any differing timestamp, older or newer, causes a reload. When the timestamp is
            // unchanged, a size change alone also causes one, which catches edits within the
            // clock's resolution.
            if (currentFileTimeStamp != lastModifed) {
                lastModifed = currentFileTimeStamp;
                lastFileSize = currentFileSize;
                loadArgoServer();
            } else if (currentFileTimeStamp == lastModifed) {
                if(currentFileSize != lastFileSize) {
                    lastFileSize = currentFileSize;
                    loadArgoServer();
                }
            }
        }
    }
    
    /**
     * 엘리먼트 태그에서 텍스트 값을 반환한다.
     * 
     * @param element XML 엘리먼트 
     * @param tagName name of the tag
     */
    private static String getTagValueInElement(Element element, String tagName) {
        // getElementsByTagName searches all descendants, not only direct children. The first match
        // in document order is used, and its text is trimmed.
        NodeList nodeList = element.getElementsByTagName(tagName);
        
        if (nodeList == null || nodeList.getLength() == 0) {
            return null;
        } else {
            return nodeList.item(0).getTextContent().trim();
        }
    }
    
    /**
     * 해당 ArgoServer 경로에 존재하는 env.sh|bat 정보를 반환한다.
     * 
     * @param catalinaHome ArgoServer 경로
     * @return env.sh|bat 설정된 로그 디렉토리 정보를 담고 있는 {@link MessageMap}
     */
    public static synchronized MessageMap getLogDirInfo(String catalinaHome) {
        File envFile = null;
		String extension = ".sh";
		String envPath = catalinaHome;
		if(Environment.isWindows()){
			extension = ".bat";
		}
		
		// The name is joined with '/' on every platform. The result is both the cache key's file
		// and the file that getEnvShVariable parses.
		envPath = envPath + "/env" + extension;
        envFile = new File(envPath);
        
        MessageMap logDirInfo = null;
        // Entries are keyed by the catalinaHome string exactly as passed. Two spellings of the
        // same directory therefore get separate cache entries.
        if(!logHomeMap.containsKey(catalinaHome)) {
            logDirInfo = createLogDirInfo(catalinaHome, envFile);
        } else {
            logDirInfo = logHomeMap.get(catalinaHome);
            // The file is parsed again when its timestamp or size differs from the stamps stored
            // at the last parse. For a missing file both values are 0.
            if(logDirInfo.getLong(KEY_TIME_STAMP) != envFile.lastModified() || logDirInfo.getLong(KEY_FILE_SIZE) != envFile.length()) {
                logDirInfo = createLogDirInfo(catalinaHome, envFile);
            }
        }
        
        return logDirInfo;
    }
    
    /**
     * env.sh|bat 정보를 파싱하여 Map으로 만들어서 반환한다.
     * 
     * @param catalinaHome ArgoServer 경로
     * @param envFile env.sh|bat 파일 객체
     * @return env.sh|bat 설정된 로그 디렉토리 정보를 담고 있는 {@link MessageMap}
     */
    private static MessageMap createLogDirInfo(String catalinaHome, File envFile) {
        // Parse failures are only logged. The stamps are still stored and cached, so a file that
        // could not be read is not retried until its timestamp or size changes.
        MessageMap logDirInfo = new MessageMap();
        
        MessageMap envVariables = null;
        try{
            envVariables = getEnvShVariable( catalinaHome, envFile);
        }catch(Exception e){
            LOGGER.error("error occurred : "+e.getMessage());
        }
        
        if (envVariables != null) {
            for(String key : envVariables.keyList()) {
                logDirInfo.putString(key, envVariables.getString(key));
            }
        }
        // The stamps are taken after parsing. An edit made during the parse is therefore recorded
        // as already seen.
        logDirInfo.putLong(KEY_FILE_SIZE, envFile.length());
        logDirInfo.putLong(KEY_TIME_STAMP, envFile.lastModified());
        logHomeMap.put(catalinaHome, logDirInfo);
        
        return logDirInfo;
    }
    
    /**
     * env.sh|bat 파일에서 로그 및 경로 관련 변수를 읽어 반환한다.
     */
    private static MessageMap getEnvShVariable(String catalinaHome, File envFile) throws Exception {
        MessageMap result = new MessageMap();
        String hostName = Environment.getHostName();
        // Backslashes become '/' so the last path segment can be cut out. For example,
        // C:\lena\servers\web01 gives the server name web01 and the default CATALINA_OUT
        // C:/lena/servers/web01/logs/web01_ followed by the host name.
        String paramCatalinaHome = catalinaHome.replaceAll("\\\\", "/");
        String serverName = paramCatalinaHome.substring(paramCatalinaHome.lastIndexOf('/') + 1); 
        String catalinaOutStr = paramCatalinaHome + "/logs/" + serverName + "_" + hostName;
        // This default is put first; a CATALINA_OUT line found in the file is copied in later
        // under the same key.
        result.putString("CATALINA_OUT", catalinaOutStr);
        
        BufferedReader br = null;
        Map<String, String> variableMap = new HashMap<String, String>();
        br = new BufferedReader(new FileReader(envFile));
        
        // Each pattern accepts the name only at the start of the line (after optional spaces) or
        // right after whitespace. So "export LOG_HOME=/x" and "set LOG_HOME=x" match, but
        // "MY_LOG_HOME=/x" does not.
        String logHomeRex = ".*\\s+LOG_HOME=.*|\\s*LOG_HOME=.*";
        String catalinaHomeRex = ".*\\s+CATALINA_HOME=.*|\\s*CATALINA_HOME=.*";
        String instNameRex = ".*\\s+INST_NAME=.*|\\s*INST_NAME=.*";
        String installPathRex = ".*\\s+INSTALL_PATH=.*|\\s*INSTALL_PATH=.*";
        String argoNameRex = ".*\\s+LENA_NAME=.*|\\s*LENA_NAME=.*";
        String serverIdRex = ".*\\s+SERVER_ID=.*|\\s*SERVER_ID=.*";
        String catalinaOutRex = ".*\\s+CATALINA_OUT=.*|\\s*CATALINA_OUT=.*";
        String dumpHomeRex = ".*\\s+DUMP_HOME=.*|\\s*DUMP_HOME=.*";
        
        String paramStr = null;
        try {
        	// Lines starting with "#" (shell) or "rem" (batch) are skipped. When a name appears on
        	// several lines, the last matching line wins because later puts overwrite earlier
        	// ones.
        	while(br.ready()) {
        		String line = br.readLine();
        		if (!line.startsWith("#") && !line.startsWith("rem")) {
        			if (line.matches(logHomeRex)) {
        				// The value is everything after the first '=', untrimmed and with any
        				// quotes kept. For example, "export LOG_HOME=/data/logs" stores
        				// /data/logs.
        				paramStr =line.substring(line.indexOf("LOG_HOME="));
        				variableMap.put("LOG_HOME", paramStr.substring(paramStr.indexOf('=')+1));
        			} else if (line.matches(catalinaHomeRex)) {
        				paramStr =line.substring(line.indexOf("CATALINA_HOME="));
        				variableMap.put("CATALINA_HOME", paramStr.substring(paramStr.indexOf('=')+1));
        			} else if(line.matches(instNameRex)) {
        				paramStr = line.substring(line.indexOf("INST_NAME="));
        				// The hostname placeholder, backquoted for shell or %HOSTNAME% for batch,
        				// is replaced with the local host name before storing. For example,
        				// INST_NAME=web01_`hostname` on host node1 stores web01_node1.
        				if(paramStr.contains("`hostname`")){
        					paramStr = paramStr.replace("`hostname`", hostName);
        				}else if(paramStr.contains("%HOSTNAME%")){
        					paramStr = paramStr.replace("%HOSTNAME%", hostName);
        				}
        				variableMap.put("INST_NAME", paramStr.substring(paramStr.indexOf('=')+1));
        			} else if(line.matches(installPathRex)) {
        				paramStr = line.substring(line.indexOf("INSTALL_PATH="));
        				variableMap.put("INSTALL_PATH", paramStr.substring(paramStr.indexOf('=')+1));
        			} else if(line.matches(argoNameRex)) {
        				paramStr = line.substring(line.indexOf("LENA_NAME="));
        				variableMap.put("LENA_NAME", paramStr.substring(paramStr.indexOf('=')+1));
        			} else if(line.matches(serverIdRex)) {
        				paramStr = line.substring(line.indexOf("SERVER_ID="));
        				variableMap.put("SERVER_ID", paramStr.substring(paramStr.indexOf('=')+1));
        			} else if(line.matches(catalinaOutRex)) {
        				paramStr = line.substring(line.indexOf("CATALINA_OUT="));
        				variableMap.put("CATALINA_OUT", paramStr.substring(paramStr.indexOf('=')+1));
        			} else if(line.matches(dumpHomeRex)) {
        				paramStr = line.substring(line.indexOf("DUMP_HOME="));
        				variableMap.put("DUMP_HOME", paramStr.substring(paramStr.indexOf('=')+1));
        			}
        		}
        	}
        	// References are resolved only after every line is read, so a value may refer to a
        	// variable defined further down the file.
        	replaceVariable(variableMap);
        }finally{
        	// Closing in finally releases the reader even when a line fails to parse.
        	br.close();
        }
        
        for(String key : variableMap.keySet()){
            result.putString(key, variableMap.get(key));
        }
        
        return result;
    }
    
    /**
     * ${VAR} 또는 %VAR% 형태의 참조를 다른 변수 값으로 치환한다.
     */
    private static void replaceVariable(Map<String, String> variableMap){
        // Only the first ${...} in a value is examined. If that name is among the collected
        // variables, it is substituted and the whole pass restarts recursively, until no value
        // holds a resolvable first reference. For example, LOG_HOME=${INSTALL_PATH}/logs with
        // INSTALL_PATH=/opt/w becomes /opt/w/logs.
        for(String key : variableMap.keySet()){
            String var = variableMap.get(key);
            if(var.contains("${")){
                String refName = var.substring(var.indexOf("${"));
                refName = refName.substring(2, refName.indexOf('}'));
                if(variableMap.containsKey(refName)){
                    var = var.replace("${"+refName+"}", variableMap.get(refName));
                    variableMap.put(key, var);
                    replaceVariable(variableMap);
                }
            }else if(var.indexOf('%') != var.lastIndexOf('%')){
                int firstIndex = var.indexOf('%') + 1;
                String refName = var.substring(firstIndex ,var.indexOf('%',firstIndex));
                if(variableMap.containsKey(refName)){
                    var = var.replace("%"+refName+"%", variableMap.get(refName));
                    variableMap.put(key, var);
                    replaceVariable(variableMap);
                }
            }
        }
    }
    
    /**
     * env.sh|bat 에 설정된 포트 및 경로 정보를 담고 있는 EnvInfo VO를 반환한다.
     *   
     * @param id ArgoServer id
     * @param catalinaHome ArgoServer 경로
     * @return EnvInfo VO
     */
    public static EnvInfo getEnvInfo(String id, String catalinaHome) {
        // This throws when the env file is missing or print-env fails. Otherwise it leaves a fresh
        // or still-current entry in envInfoMap.
        modifiedEnvInfo(id, catalinaHome);
        
        EnvInfo returnEnvInfo;
        synchronized (lock) {
            // Another thread's reload removes the entry until print-env has run again.
            returnEnvInfo = envInfoMap.get(id);
        }
        // Reached when the entry for this id was removed after the refresh above and had not been
        // stored again when it was read.
        if (returnEnvInfo == null) {
			throw new RuntimeAgentException(
					"Fail to get java options in configuration files [CATALINA_HOME/env" + fileExtension + "]");
        }
        
        return returnEnvInfo;
    }
    
    /**
     * last modifed date & file size를 기반으로 env.sh|bat 변경 여부를 감지해서 자동으로 리로드 한다. 
     * 
     * @param id ArgoServer id
     * @param catalinaHome CATALINA_HOME
     */
    private static void modifiedEnvInfo(String id, String catalinaHome) {
		// Here the path uses the platform separator, unlike getLogDirInfo.
		File envFile = new File(catalinaHome + File.separator + "env" + fileExtension);
		if (envFile.exists() && envFile.isFile()) {
			long currentFileTimeStamp = envFile.lastModified();
	        long currentFileSize      = envFile.length();
			
	        EnvInfo envInfo = envInfoMap.get(id);
	        synchronized (lock) {
	            if (envInfo != null) {
	                // A strictly newer timestamp, or an equal timestamp with a different size,
	                // triggers print-env. An older timestamp is treated as unchanged.
	                if (currentFileTimeStamp > envInfo.getLastModifed()) {
	                    // The cached EnvInfo is stamped before the refresh; updateEnvInfo copies
	                    // these stamps into the object it builds.
	                    envInfo.setLastModifed(currentFileTimeStamp);
	                    envInfo.setLastFileSize(currentFileSize);
	                    updateEnvInfo(id, envInfo, catalinaHome);
	                } else if (currentFileTimeStamp == envInfo.getLastModifed()) {
	                    if(currentFileSize != envInfo.getLastFileSize()) {
	                        envInfo.setLastFileSize(currentFileSize);
	                        updateEnvInfo(id, envInfo, catalinaHome);
	                    }
	                }
	            } else {
	            	// The first call for an id always runs print-env, because there are no stamps
	            	// to compare against.
	            	envInfo = new EnvInfo();
	                envInfo.setLastModifed(currentFileTimeStamp);
	                envInfo.setLastFileSize(currentFileSize);
	                updateEnvInfo(id, envInfo, catalinaHome);
	            }
	        }
		} else {
			throw new RuntimeAgentException(
					"Fail to find file [CATALINA_HOME/env" + fileExtension + "]");
		}
    }
    
    /**
     * print-env 실행 결과를 파싱해서 EnvInfo를 새로 만들어 캐쉬한다.
     */
    private static void updateEnvInfo(String id, EnvInfo envFileStamp, String catalinaHome) {    	
		long lastModified = envFileStamp.getLastModifed();
		long lastFileSize = envFileStamp.getLastFileSize();

		// Removing first means that if print-env fails, the id has no entry, so the next
		// getEnvInfo call sees null stamps and runs print-env again.
		envInfoMap.remove(id);
		EnvInfo envInfo = new EnvInfo();
		envInfo.setLastModifed(lastModified);
		envInfo.setLastFileSize(lastFileSize);

		CommandExecutor commandExecutor = new CommandExecutor(catalinaHome + File.separator + "bin");

		// print-env is run from CATALINA_HOME/bin, and only a zero exit status is parsed.
		int exitValue = commandExecutor.execute("print-env", null, null, true);
		if (0 == exitValue) {
			String result = commandExecutor.getOut().toString();
			String[] list = result.split("\n");

			String javaOptsKeyVal = "";

			for (String var : list) {
				// The key is the text before the first '='. Lines without '=' are ignored, and
				// each of the other values is trimmed.
				int split = var.indexOf("=");
				if (split < 0) {
					continue;
				}

				String key = var.substring(0, split);
				if ("JAVA_OPTS".equals(key)) {
					javaOptsKeyVal = var.substring(split + 1, var.length());
					// JAVA_OPTS is split on single spaces, and each token is split on '=' again.
					// For example, "-Dport.http=8080 -Dport.ajp=8009" sets the HTTP and service
					// ports to 8080 and the AJP port to 8009. Tokens such as -server match no
					// option and are ignored.
					String[] javaOpts = javaOptsKeyVal
							.replaceAll("\r", "")
							.replaceAll("\n", "")
							.split(" ");
					for (String javaOpt : javaOpts) {
						String[] keyVal = javaOpt.split("=");
						if ("-Dport.ajp".equals(keyVal[0])) {
							envInfo.setAjpPort(keyVal[1]);
						} else if ("-Dport.https".equals(keyVal[0])) {
							envInfo.setHttpsPort(keyVal[1]);
						} else if ("-DjvmRoute".equals(keyVal[0])) {
							envInfo.setJvmRoute(keyVal[1]);
						} else if ("-Dport.http".equals(keyVal[0])) {
							envInfo.setHttpPort(keyVal[1]);
							envInfo.setServicePort(keyVal[1]);
						} else if ("-Dport.shutdown".equals(keyVal[0])) {
							envInfo.setShutdownPort(keyVal[1]);
						}
					}
				} else if ("ENGN_HOME".equals(key)) {
					envInfo.setEngnHome(var.substring(split + 1, var.length()).trim());
				} else if ("SERVICE_PORT".equals(key)) { 
					// SERVICE_PORT overwrites the service port taken from JAVA_OPTS port.http
					envInfo.setServicePort(var.substring(split + 1, var.length()).trim());
				} else if ("DOC_ROOT".equals(key)) {
					envInfo.setDocRoot(var.substring(split + 1, var.length()).trim());
				} else if ("INSTALL_PATH".equals(key)) {
					envInfo.setInstallPath(var.substring(split + 1, var.length()).trim());
				} else if ("LOG_HOME".equals(key)) {
					envInfo.setLogHome(var.substring(split + 1, var.length()).trim());
				} else if ("SERVER_ID".equals(key)) {
					envInfo.setServerId(var.substring(split + 1, var.length()).trim());
				} else if ("RUN_USER".equals(key)) {
					envInfo.setRunUser(var.substring(split + 1, var.length()).trim());
				} else if ("HTTPS_SERVICE_PORT".equals(key)) {
					envInfo.setHttpsServicePort(var.substring(split + 1, var.length()).trim());
				} else if ("VELA_ENABLED".equals(key)) {
					envInfo.setVelaEnabled(var.substring(split + 1, var.length()).trim());
				} else if ("STAGING_SERVICE_PORT".equals(key)) {
					envInfo.setStagingServicePort(var.substring(split + 1, var.length()).trim());
				} else if ("STAGING_HTTPS_SERVICE_PORT".equals(key)) {
					envInfo.setStagingHttpsServicePort(var.substring(split + 1, var.length()).trim());
				} else if ("MPM_TYPE".equals(key)) {
					envInfo.setMpmType(var.substring(split + 1, var.length()).trim());
				} else if ("EXT_MODULE_NAMES".equals(key)) {
					envInfo.setExtModuleNames(var.substring(split + 1, var.length()).trim());
				}
			}

			// The new object is stored only after the whole output is parsed. Readers either find
			// no entry or a complete one.
			envInfoMap.put(id, envInfo);
			// Rewriting the port in install-info.xml changes that file's timestamp or size, so the
			// next reloadIfModified() call reloads the whole server cache. A server whose environment names
			// no port keeps the one it has.
			if (envInfo.getServicePort() != null) {
				modifyServicePort(id, envInfo.getServicePort());
			}
		} else {
			// The entry stays removed, so the next call retries. See the remove above.
			throw new RuntimeAgentException(
					"Fail to execute file [CATALINA_HOME/bin/print-env" + fileExtension + "]");
		}
	}
    
    /**
     * install-info.xml에 설정된 포트 정보를 수정하는 메서드
     * 
     * @param id ArgoServer id
     * @param port 수정할 포트
     */
    private static void modifyServicePort(String id, String port) {
    	ARGO_SERVER_UTIL_DELIGATER.modifyServicePort(id, port);
    }
    
    /**
     * release-info.xml에 설정된 agent type을 반환한다.
     */
    public static String getAgentType() throws Exception {
		
    	String type = null;
		// Errors are logged and rethrown to the caller, unlike the install-info loaders, which
		// only log.
		String releaseInfoFile = FileUtil.getConcatPath(getLenaHome(), "etc", "info", "release-info.xml");
		
		try {
			Document document = XmlUtil.createDocument(releaseInfoFile);
			XPath xpath = XPathFactory.newInstance().newXPath();
			type = (String)xpath.evaluate("//release/type", document, XPathConstants.STRING);
		} catch (Exception error) {
			LOGGER.error("Failed to get Agent Type.", error);
			throw error;
		}
		
		return type;
	}
    
    
    /**
     * MAC address와 service port로 기본 jvm route id를 만들어 반환한다.
     *   
     * @param macAddress MAC address
     * @param servicePort service port
     * @return jvm route id
     */
    public static String getDefaultJvmRoute(String macAddress, int servicePort){
		
    	//
    	// MAC address Md5
    	//
    	StringBuilder jvmRoute = new StringBuilder();
    	// If the digest string is longer than 12 characters, only its first 12 are kept.
    	String md5MacAddress = CipherUtil.md5(macAddress);
    	int md5CutLength = 12;
    	if (md5MacAddress.length() > md5CutLength) {
    		md5MacAddress = md5MacAddress.substring(0, md5CutLength);
    	}
    	
		jvmRoute.append(md5MacAddress);
    	
    	//
    	// Reverse port number
    	//
    	jvmRoute.append(new StringBuilder().append(servicePort * 2).reverse());
    	
    	//
    	// Random 3
    	//
    	jvmRoute.append(new DecimalFormat("000").format(Math.abs(new Random().nextInt())).subSequence(0, 3));
    	
    	// For a 12-character digest and port 8080, the result is those 12 characters, then 06161,
    	// then three random digits.
    	return jvmRoute.toString();
	}
    
    
    public static class DefaultArgoServerUtilDelegater implements ArgoServerUtilDelegater {
    	@Override
		public String getLenaHome() {
    		// The lena.home system property wins. Otherwise the parent of the system class
    		// loader's root resource directory is used; for example, /opt/lena/classes gives
    		// /opt/lena.
    		String lenaHome = System.getProperty("lena.home");
    		return lenaHome != null ? lenaHome : new File(ClassLoader.getSystemResource("").getPath()).getParent();
    	}	
    	
    	@Override
		public List<ArgoServer> getArgoServerList(String type) {
			List<ArgoServer> argoServerList = new ArrayList<ArgoServer>();
			// A null type returns an empty list without checking install-info.xml.
			if (type == null) {
				return argoServerList;
			}

			// The cache is brought up to date before filtering. The list is new, but it holds the
			// cached ArgoServer objects themselves.
			ArgoServerUtil.reloadIfModified();

			for (Map.Entry<String, ArgoServer> entry : argoServerInfo.entrySet()) {
				if (type.equals(entry.getValue().getType())) {
					argoServerList.add(entry.getValue());
				}
			}

			return argoServerList;
		}
    	
        @Override
		public List<ArgoServer> getArgoServerList() {
            List<ArgoServer> argoServerList = new ArrayList<ArgoServer>();

            ArgoServerUtil.reloadIfModified();
            // The list is a snapshot of the cached servers at this moment, in the map's iteration
            // order.
            argoServerList.addAll(argoServerInfo.values());

            return argoServerList;
        }
        
        @Override
        public ArgoServer getArgoServer(String id) {
            ArgoServerUtil.reloadIfModified();
            ArgoServer argoServer = argoServerInfo.get(id);
            if (argoServer == null) {
                // An unknown id is reported as an exception, never as null, after a reload that
                // may have just picked up a newly installed server.
                throw new RuntimeAgentException("There is no ArgoServer : " + id);
            }
            return argoServer;
        }
        
        @Override
        public void modifyServicePort(String id, String port) {
            try {
                Document document = XmlUtil.createDocument(getLenaHome() + File.separator + "etc" + File.separator + "info" + File.separator + "install-info.xml");
                XPath xpath = XPathFactory.newInstance().newXPath();
                // id는 XPath 변수로 전달한다
                final String serverId = id;
                // The id is bound as the XPath variable $id, so it is compared as a string and
                // never becomes part of the expression text.
                xpath.setXPathVariableResolver(new XPathVariableResolver() {
                    @Override
                    public Object resolveVariable(QName variableName) {
                        return "id".equals(variableName.getLocalPart()) ? serverId : null;
                    }
                });
                // The first server whose id child equals the given id is selected. When there is
                // none, the resulting exception is logged below, and the file stays unchanged.
                org.w3c.dom.Node serverNode = (org.w3c.dom.Node) xpath.evaluate("//install/servers/server[id=$id]", document, XPathConstants.NODE);
                NodeList list = serverNode.getChildNodes();
                
                for (int i = 0; i < list.getLength(); i++) {
                	org.w3c.dom.Node node = list.item(i);
                	// Only direct child elements named port are rewritten, and every such child
                	// receives the same value.
                	if ("port".equals(node.getNodeName())) {
                		node.setTextContent(port);
                	}
                }

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(document);
                // The document is written back to the location recorded as its base URI. The
                // changed timestamp or size then makes reloadIfModified reload the server cache.
                StreamResult result = new StreamResult(new File(new URI(document.getBaseURI())));
                transformer.transform(source, result);
            } catch (Exception error) {
            	LOGGER.error("Fail to modify port in install-info.xml", error);
            }
        }
    }
    
}
