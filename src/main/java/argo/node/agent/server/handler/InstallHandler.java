/*
 * Serves the agent's install endpoints, which create, delete, clone, compress and restore servers
 * by running the bin/install script under the home directory returned by
 * ArgoServerUtil.getLenaHome(). Each public handler resolves a ServerType from the request's
 * "serverType" value and picks the positional parameter keys for that type. It then hands off to a
 * private worker that builds the argument array, runs CommandExecutor, and parses the JSON the
 * script prints between two marker strings. When the script succeeds, the worker looks the server
 * up in the install information to return its details. Other handlers return install defaults,
 * check whether a port is free by probing it and collecting the ports of every installed server,
 * and delete files under the installer temp directory.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.env.Environment;
import argo.agent.common.exception.RuntimeAgentException;
import argo.agent.common.executor.CommandExecutor;
import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;
import argo.common.exception.ArgoException;
import argo.common.util.FileUtil;
import argo.common.util.StringUtil;
import argo.node.agent.server.common.ArgoServer;
import argo.node.agent.server.common.vo.EnvInfo;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallHandler {
	private static final String INSTALL_COMMAND = "bin/install";
	/**
	 * The script prints its JSON result between this marker and END_OF_INSTALL_RESULT_DATA, so log
	 * text around the markers is ignored when parsing.
	 */
	private static final String START_OF_INSTALL_RESULT_DATA = "##SOIRD##";
	private static final String END_OF_INSTALL_RESULT_DATA = "##EOIRD##";

	/**
	 * getServerType resolves the request value by constant name (A, T, E or Z), and the type
	 * string is what the script and the installed-server list use.
	 */
	private enum ServerType {
		A("lena-web"), T("lena-se"), E("lena-ee"), Z("lena-session");

		private String type;

		private ServerType(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}

	/**
	 * The request must name a file strictly below the temp root, not the root itself. After
	 * deleting that file, its parent directory is removed too if it is left empty, and an empty
	 * map is returned.
	 */
	@RequestHandler("/install/deleteTmpFile")
	public MessageMap deleteTmpFile(MessageMap param) {
		String deleteTmpFilePath = param.getString("deleteTmpFilePath");
		String canonicalTmpFilePath = getCanonicalPath(new File(deleteTmpFilePath));
		String canonicalTempDirRootPath = getCanonicalPath(new File(getTempDirRootPath()));
		
		// compare resolved paths so that ".." segments cannot leave the temp directory
		if (canonicalTmpFilePath.startsWith(canonicalTempDirRootPath + File.separator) == false) {
			throw new RuntimeAgentException("The file is not a temporary file.");
		} 
		
		File deleteTmpFile = new File(deleteTmpFilePath);
		File deleteTmpFileParent = deleteTmpFile.getParentFile();
		deleteTmpFile.delete();
		
		if (deleteTmpFileParent != null) {
			if (deleteTmpFileParent.listFiles().length == 0) {
				deleteTmpFileParent.delete();
			}
		}
		
		MessageMap result = new MessageMap();
		return result;
	}
	
	/**
	 * The default install root comes from the key "<type>.install-root-path.default" in
	 * etc/info/installer.info, falling back to <home>/servers. getProperty throws if that file
	 * cannot be loaded, even though a default is passed.
	 */
	@RequestHandler("/install/getInstallDefaultInfo")
	public MessageMap getInstallDefaultInfo(MessageMap param) {
		ServerType serverType = getServerType(param);
		String installerPropertyFilePath = ArgoServerUtil.getLenaHome() + File.separator + "etc" + File.separator
				+ "info" + File.separator + "installer.info";
		String defaultInstallRootPath = getProperty(installerPropertyFilePath, serverType.getType()
				+ ".install-root-path.default", ArgoServerUtil.getLenaHome() + File.separator + "servers");

		MessageMap result = new MessageMap();
		result.putString("runUser", System.getProperty("user.name"));
		result.putString("lenaHome", ArgoServerUtil.getLenaHome());

		// The response keys differ by type. A also gets an engine path, while T and E get a
		// "jvmRoute" of "default", which createServer sends only when the key is present.
		switch (serverType) {
		case A:
			String apacheEnginePath = getApacheEnginePath();
			result.putString("apacheEnginePath", apacheEnginePath);
			result.putString("installRootPath", defaultInstallRootPath);
			break;
		case E:
		case T:
			result.putString("installRootPath", defaultInstallRootPath);
			result.putString("jvmRoute", "default");
			break;
		case Z:
			result.putString("installRootPath", defaultInstallRootPath);
			break;
		default:
			throw new RuntimeAgentException("Server Type is not valid");
		}

		return result;
	}

	/**
	 * Returns the first engine path found, in this order: the contents of
	 * etc/info/web-server-engine-path.info if they are not blank, then the lena-web-pe module
	 * directory, then the lena-web module directory. If none is found it returns an empty string.
	 */
	private String getApacheEnginePath() {
		String webServerEnginePath = null;

		File file = new File(ArgoServerUtil.getLenaHome() + File.separator + "etc" + File.separator + "info"
				+ File.separator + "web-server-engine-path.info");

		if(file.exists()) {
			webServerEnginePath = new String(FileUtil.readAll(file));
		}

		if (!StringUtil.isBlank(webServerEnginePath)) {
			return webServerEnginePath;
		}

		String webServerPortableEnginePath = ArgoServerUtil.getLenaHome() + File.separator + "modules" + File.separator + "lena-web-pe";
		if (new File(webServerPortableEnginePath).exists()) {
			return webServerPortableEnginePath;
		}
		
		webServerPortableEnginePath = ArgoServerUtil.getLenaHome() + File.separator + "modules" + File.separator + "lena-web";
		if (new File(webServerPortableEnginePath).exists()) {
			return webServerPortableEnginePath;
		}

		return "";
	}

	@RequestHandler("/install/createServer")
	public MessageMap createServer(MessageMap param) {
		ServerType serverType = getServerType(param);
		String installServerType = serverType.getType();
		MessageMap result = null;

		// Key order matters because getArgumentsFromParam turns the values into positional script
		// arguments. For example, T with jvmRoute yields create, type, serverId, servicePort,
		// runUser, installRootPath, jvmRoute, --json.
		switch (serverType) {
		case A:
			result = createServer(installServerType, param, new String[] { "serverId", "servicePort", "runUser","apacheEnginePath", "installRootPath" });
			break;
		case E:
		case T:
			if(param.containsKey("jvmRoute")) {
				result = createServer(installServerType, param, new String[] { "serverId", "servicePort", "runUser", "installRootPath", "jvmRoute" });
				break;
			} else {
				result = createServer(installServerType, param, new String[] { "serverId", "servicePort", "runUser", "installRootPath" });
				break;
			}
		case Z:
			result = createServer(installServerType, param,
					new String[] { "serverId", "servicePort", "secondaryServerIp", "secondaryServicePort", "runUser", "installRootPath" });
			break;
		default:
			throw new RuntimeAgentException("Server Type is not valid");
		}

		return result;
	}

	/**
	 * The exit value is always added to the result, but the server details are added only on exit
	 * 0. They are found by the SERVER_ID the script reported, not by the requested id.
	 */
	private MessageMap createServer(String installServerType, MessageMap param, String[] argumentKeys) {
		CommandExecutor commandExecutor = new CommandExecutor(ArgoServerUtil.getLenaHome());
		int exitValue = commandExecutor.execute(INSTALL_COMMAND,
				getArgumentsFromParam("create", installServerType, param, argumentKeys), null, true);

		MessageMap result = getResultMessageMap(commandExecutor);
		result.putInt("exitValue", exitValue);
		if (exitValue == 0) {
			result.putMessageMap("serverMap", getServerMapFromInstallInfo(installServerType, result.getString("SERVER_ID")));
		}

		return result;
	}

	@RequestHandler("/install/deleteServer")
	public MessageMap deleteServer(MessageMap param) {
		ServerType serverType = getServerType(param);
		String installServerType = serverType.getType();
		MessageMap result = null;

		switch (serverType) {
		case A:
		case E:
		case T:
		case Z:
			result = deleteServer(installServerType, param, new String[] { "serverName" });
			break;
		default:
			throw new RuntimeAgentException("Server Type is not valid");
		}

		return result;
	}

	/**
	 * The server details are looked up before the script runs. An unknown name therefore throws
	 * before anything is deleted, and the response can still describe the removed server.
	 */
	private MessageMap deleteServer(String installServerType, MessageMap param, String[] argumentKeys) {
		CommandExecutor commandExecutor = new CommandExecutor(ArgoServerUtil.getLenaHome());
		MessageMap serverMap = getServerMapFromInstallInfo(installServerType, param.getString("serverName"));
		int exitValue = commandExecutor.execute(INSTALL_COMMAND,
				getArgumentsFromParam("delete", installServerType, param, argumentKeys), null, true);

		MessageMap result = getResultMessageMap(commandExecutor);
		result.putInt("exitValue", exitValue);
		result.putMessageMap("serverMap", serverMap);

		return result;
	}

	@RequestHandler("/install/cloneServer")
	public MessageMap cloneServer(MessageMap param) {
		ServerType serverType = getServerType(param);
		String installServerType = serverType.getType();
		MessageMap result = null;

		switch (serverType) {
		case A:
		case E:
		case T:
			result = cloneServer(installServerType, param, new String[] { "serverId", "cloneServerId", "cloneServicePort" });
			break;
		case Z:
			throw new RuntimeAgentException(installServerType + " does not support cloning.");
		default:
			throw new RuntimeAgentException("Server Type is not valid");
		}

		return result;
	}
	
	/**
	 * Clone, compress and uncompress pass an extra 300000 argument to execute, which create and
	 * delete do not. On success the details are read for the CLONE_SERVER_ID the script reports.
	 */
	private MessageMap cloneServer(String installServerType, MessageMap param, String[] argumentKeys) {
		CommandExecutor commandExecutor = new CommandExecutor(ArgoServerUtil.getLenaHome());
		int exitValue = commandExecutor.execute(INSTALL_COMMAND,
				getArgumentsFromParam("clone", installServerType, param, argumentKeys), null, true, 300000);
		
		MessageMap result = getResultMessageMap(commandExecutor);
		result.putInt("exitValue", exitValue);
		if (exitValue == 0) {
			result.putMessageMap("serverMap", getServerMapFromInstallInfo(installServerType, result.getString("CLONE_SERVER_ID")));
		}
		
		return result;
	}

	@RequestHandler("/install/compressServer")
	public DiskFile compressServer(MessageMap param) {
		ServerType serverType = getServerType(param);
		String installServerType = serverType.getType();
		DiskFile result = null;

		switch (serverType) {
		case A:
		case E:
		case T:
			// cloneIsIncludeExternalSrc is passed as a second argument only when the request
			// carries it, so the script sees one or two values after the type.
			if(param.containsKey("cloneIsIncludeExternalSrc") == false){
				result = compressServer(installServerType, param, new String[] { "serverId" });
			} else {
				result = compressServer(installServerType, param, new String[] { "serverId", "cloneIsIncludeExternalSrc"  });
			}
			break;
		case Z:
			throw new RuntimeAgentException(installServerType + " does not support compression.");
		default:
			throw new RuntimeAgentException("Server Type is not valid");
		}

		return result;
	}
	
	/**
	 * Unlike the other workers, this one returns a file rather than a map. It wraps the
	 * COMPRESSED_FILE_PATH reported by the script, and on a nonzero exit it throws with the
	 * script's MESSAGE appended.
	 */
	private DiskFile compressServer(String installServerType, MessageMap param, String[] argumentKeys) {
		CommandExecutor commandExecutor = new CommandExecutor(ArgoServerUtil.getLenaHome());
		int exitValue = commandExecutor.execute(INSTALL_COMMAND,
				getArgumentsFromParam("compress", installServerType, param, argumentKeys), null, true, 300000);
		
		MessageMap result = getResultMessageMap(commandExecutor);
		result.putInt("exitValue", exitValue);
		if (exitValue == 0) {
			String compressFilePath = result.getString("COMPRESSED_FILE_PATH");
			File compressFile = new File(compressFilePath);
			return new DiskFile(compressFilePath, compressFile);
		} else {
			throw new RuntimeAgentException("Compress failed." + result.getString("MESSAGE"));
		}
	}
	
	/**
	 * The upload is renamed to its original file name within the same directory. getName drops any
	 * directories from the supplied name, so the file stays beside the upload.
	 */
	@RequestHandler("/install/uncompressServer")
	public MessageMap uncompressServer(MessageMap param, DiskFile diskFile) {
		File compressedFile = null;
		MessageMap result = null;
		
		try {
			ServerType serverType = getServerType(param);
			String installServerType = serverType.getType();
			String originalFileName = new File(diskFile.getOriginalFileName()).getName();
			compressedFile = new File(diskFile.getFile().getParent(), originalFileName);
			diskFile.renameTo(compressedFile);
			
			// Only the three clone values and the canonical archive path become script arguments.
			// serverId and servicePort are copied into the map but are not passed.
			MessageMap cloneParam = new MessageMap();
			cloneParam.putString("serverId", param.getString("serverId"));
			cloneParam.putString("servicePort", param.getString("servicePort"));
			cloneParam.putString("cloneServerId", param.getString("cloneServerId"));
			cloneParam.putString("cloneServicePort", param.getString("cloneServicePort"));
			cloneParam.putString("compressedFilePath", getCanonicalPath(compressedFile));
			
			switch (serverType) {
			case A:
			case E:
			case T:
				result = uncompressServer(installServerType, cloneParam, new String[] { "cloneServerId", "cloneServicePort", "compressedFilePath" });
				break;
			case Z:
				throw new RuntimeAgentException(installServerType + " does not support cloning.");
			default:
				throw new RuntimeAgentException("Server Type is not valid");
			}
		} catch(RuntimeAgentException e) {
			throw e;
		} finally {
			if(diskFile != null){
				diskFile.deleteFile();
			}
			if(compressedFile != null){
				compressedFile.delete();
			}
		}
		
		return result;
	}		

	private MessageMap uncompressServer(String installServerType, MessageMap param, String[] argumentKeys) {
		CommandExecutor commandExecutor = new CommandExecutor(ArgoServerUtil.getLenaHome());
		int exitValue = commandExecutor.execute(INSTALL_COMMAND,
				getArgumentsFromParam("uncompress", installServerType, param, argumentKeys), null, true, 300000);
		
		MessageMap result = getResultMessageMap(commandExecutor);
		result.putInt("exitValue", exitValue);
		if (exitValue == 0) {
			result.putMessageMap("serverMap", getServerMapFromInstallInfo(installServerType, result.getString("CLONE_SERVER_ID")));
		}
		
		return result;
	}

	@RequestHandler("/install/getServerMap")
	public MessageMap getServerMap(MessageMap param) {
		ServerType serverType = getServerType(param);
		String installServerType = serverType.getType();

		return getServerMapFromInstallInfo(installServerType, param.getString("serverName"));
	}

	/**
	 * valueOf matches the exact constant name, so "T" works while "t" or a type string such as the
	 * one passed to the script does not. A missing value also ends up here as "Server Type is not
	 * valid".
	 */
	private ServerType getServerType(MessageMap param) {
		try {
			return ServerType.valueOf(param.getString("serverType"));
		} catch (Throwable e) {
			throw new RuntimeAgentException("Server Type is not valid", e);
		}
	}

	/**
	 * The array has two more slots than there are keys, plus one for the flag. For example, keys
	 * {serverName} with command delete give [delete, type, <serverName>, --json].
	 */
	private String[] getArgumentsFromParam(String command, String installServerType, MessageMap param,
			String[] argumentKeys) {
		String[] arguments = null;

		try {
			arguments = new String[(argumentKeys.length) + 3];

			arguments[0] = command;
			arguments[1] = installServerType;
			for (int i = 0; i < argumentKeys.length; i++) {
				arguments[i + 2] = param.getString(argumentKeys[i]);
			}
			arguments[arguments.length - 1] = "--json";
		} catch (Throwable e) {
			throw new RuntimeAgentException("Arguments is not valid", e);
		}

		return arguments;
	}

	/**
	 * Takes the text between the first start marker and the first end marker. For example, "log
	 * ##SOIRD##{\"RESULT\":\"Success\"}##EOIRD##" yields {"RESULT":"Success"}, and every JSON key
	 * is copied as a string entry.
	 */
	private MessageMap getResultMessageMap(CommandExecutor commandExecutor) {
		String outString = commandExecutor.getOut().toString();
		MessageMap resultMap = new MessageMap();

		if (outString.contains(START_OF_INSTALL_RESULT_DATA)
				&& outString.contains(END_OF_INSTALL_RESULT_DATA)) {
			int startIdx = outString.indexOf(START_OF_INSTALL_RESULT_DATA) + START_OF_INSTALL_RESULT_DATA.length();
			int endIdx = outString.indexOf(END_OF_INSTALL_RESULT_DATA);
			String resultJsonStr = outString.substring(startIdx, endIdx);

			try {
				JSONObject resultJson = new JSONObject(resultJsonStr);

				for (Iterator<String> it = resultJson.keys(); it.hasNext();) {
					String key = it.next();
					String value = resultJson.getString(key);

					resultMap.putString(key, value);
				}
			} catch (JSONException e) {
				resultMap.putString("RESULT", "Fail");
				resultMap.putString("MESSAGE", outString);
			}
		} else {
			resultMap.putString("RESULT", "Fail");

			// Without markers, stderr is preferred as the message, and stdout is used only when
			// stderr is blank.
			String message = commandExecutor.getErr().toString();
			if(message == null || "".equals(message.trim())){
				message = outString;
			}
			
			resultMap.putString("MESSAGE", message);
		}

		return resultMap;
	}

	/**
	 * Matches the server id exactly against the installed servers of one type, and throws instead
	 * of returning null when none matches.
	 */
	private MessageMap getServerMapFromInstallInfo(String installServerType, String serverName) {
		List<ArgoServer> servers = ArgoServerUtil.getArgoServerList(installServerType);

		for (ArgoServer server : servers) {
			if (serverName.equals(server.getId())) {
				MessageMap serverMap = new MessageMap();
				serverMap.putString("host", server.getHost());
				serverMap.putString("serverName", server.getId());
				serverMap.putBoolean("recovery", server.isRecovery());
				serverMap.putString("path", server.getPath());
				serverMap.putInt("port", server.getPort());
				serverMap.putString("type", server.getType());
				serverMap.putString("version", server.getVersion());

				return serverMap;
			}
		}

		throw new RuntimeAgentException("Install information doesn't exist");
	}
	
	private String getTempDirRootPath() {
		return ArgoServerUtil.getLenaHome() + File.separator + "tmp" + File.separator + "lena-installer";
	}
	
	/**
	 * For T and E, the related ports are derived from the service port. For example, 8080 gives
	 * HTTPS 8443, AJP 8009 and shutdown 8005. They are checked in that order, and the first port
	 * that is bound or already registered to an installed server is reported.
	 */
	@RequestHandler("/install/checkServicePort")
	public MessageMap checkServicePort(MessageMap param) {
		ServerType serverType = getServerType(param);
		MessageMap result = new MessageMap();
		int servicePort = Integer.valueOf(param.getString("servicePort"));
		List<Integer> registeredPortList = getRegisteredPortListFromServer();
		
		if ((ServerType.T == serverType) || (ServerType.E == serverType)) {
			int httpsPort = servicePort + 363;
			int ajpPort = servicePort - 71;
			int shutdownPort = servicePort - 75;
			
			if(NetworkUtil.isUsingPort(servicePort) || isRegisteredPort(registeredPortList, servicePort)) {
				result.putBoolean("isAvailablePort", false);
				result.putInt("portNumber", servicePort);
				result.putString("portType", "SERVICE Port");
			} else if (NetworkUtil.isUsingPort(httpsPort) || isRegisteredPort(registeredPortList, httpsPort)) {
				result.putBoolean("isAvailablePort", false);
				result.putInt("portNumber", httpsPort);
				result.putString("portType", "HTTPS Port");
			} else if (NetworkUtil.isUsingPort(ajpPort)  || isRegisteredPort(registeredPortList, ajpPort)) {
				result.putBoolean("isAvailablePort", false);
				result.putInt("portNumber", ajpPort);
				result.putString("portType", "AJP Port");
			} else if (NetworkUtil.isUsingPort(shutdownPort) || isRegisteredPort(registeredPortList, shutdownPort)) {
				result.putBoolean("isAvailablePort", false);
				result.putInt("portNumber", shutdownPort);
				result.putString("portType", "SHUTDOWN Port");
			} else {
				// A portNumber of -1 with an empty portType means every checked port is free.
				result.putBoolean("isAvailablePort", true);
				result.putInt("portNumber", -1);
				result.putString("portType", "");
			}
		} else {
			if(NetworkUtil.isUsingPort(servicePort) || isRegisteredPort(registeredPortList, servicePort)) {
				result.putBoolean("isAvailablePort", false);
				result.putInt("portNumber", servicePort);
				result.putString("portType", "SERVICE Port");
			} else {
				result.putBoolean("isAvailablePort", true);
				result.putInt("portNumber", -1);
				result.putString("portType", "");
			}
		}
		
		return result;
	}
	
	private boolean isRegisteredPort(List<Integer> registeredPortList, int[] ports) {
		// only the first port decides the result
		for(int port : ports) {
			return registeredPortList.contains(port);
		}
		
		return false;
	}

	private boolean isRegisteredPort(List<Integer> registeredPortList, int port) {
		return isRegisteredPort(registeredPortList, new int[]{port});
	}

	/**
	 * Collects the ports of all installed servers of every type, so a new server cannot take a
	 * port that another server has configured even if that server is stopped.
	 */
	private List<Integer> getRegisteredPortListFromServer() {
		List<Integer> reservedPortList = new ArrayList<Integer>();
		
		for (ArgoServer server : ArgoServerUtil.getArgoServerList()) {
			reservedPortList.addAll(getPortListFromServer(server));
		}
		
		return reservedPortList;
	}

	/**
	 * A servers read SERVICE_PORT from env.sh, or env.bat on Windows, and Z servers read
	 * primary.port from session.conf. T and E contribute four ports from EnvInfo, and any other
	 * type contributes none.
	 */
	private List<Integer> getPortListFromServer(ArgoServer server) {
		String fileExtension = ".sh";
		List<Integer> portList = new ArrayList<Integer>();
		
		if (Environment.isWindows()) {
			fileExtension = ".bat";
		}
		
		if (ServerType.A.getType().equals(server.getType())) {
			String envShellFilePath = server.getPath() + File.separator + "env" + fileExtension;
			int servicePort = getServicePortFromShell(envShellFilePath);
			portList.add(servicePort);
		} else if(ServerType.Z.getType().equals(server.getType())) {
			String zodiacConfFilePath = server.getPath() + File.separator + "session.conf";
			int servicePort = getZodiacServicePortFromConf(zodiacConfFilePath);
			portList.add(servicePort);
		} else if(ServerType.T.getType().equals(server.getType()) ||  ServerType.E.getType().equals(server.getType())) {
			EnvInfo envInfo = ArgoServerUtil.getEnvInfo(server.getId(), server.getPath());
			portList.add(Integer.parseInt(envInfo.getServicePort()));
			portList.add(Integer.parseInt(envInfo.getHttpsPort()));
			portList.add(Integer.parseInt(envInfo.getAjpPort()));
			portList.add(Integer.parseInt(envInfo.getShutdownPort()));
		}
		
		return portList;
	}
	
	/**
	 * Any failure while reading or parsing, including a variable that is absent from the file,
	 * yields -1, which then appears as a port entry that is never checked.
	 */
	private int getServicePortFromShell(String shellFilePath) {
		try {
			String servicePort = getShellVariable(shellFilePath, "SERVICE_PORT");
			return Integer.parseInt(servicePort);
		} catch (Throwable e) {
			return -1;
		}
	}
	
	private int getZodiacServicePortFromConf(String zodiacConfFilePath) {
		try {
			String servicePort = getProperty(zodiacConfFilePath, "primary.port");
			return Integer.valueOf(StringUtil.trimToEmpty(servicePort));
		} catch (Throwable e) {
			return -1;
		}
	}
	
	/**
	 * For example, "export SERVICE_PORT=8080" becomes "SERVICE_PORT=8080" and then "8080". A value
	 * that itself contains "=" splits into more than two parts and returns null.
	 */
	public String getShellVariable(String shellFilePath, String name) {
		String variableString = getShellVariableString(shellFilePath, name);
		String[] nameAndValueArray = variableString.split("=");
		
		if (nameAndValueArray.length != 2) {
			return null;
		}
		
		return nameAndValueArray[1].trim();
		
	}
	
	/**
	 * Returns the first declaration line whose name starts with the given name, with the "export"
	 * (for .sh files) or "set" prefix removed and the rest trimmed. Lines that do not start with
	 * that keyword are skipped.
	 */
	private String getShellVariableString(String shellFilePath,String name) {
		BufferedReader br = null;
		String variableString = null;
		String declare = "set";
		
		if (shellFilePath.endsWith(".sh")) {
			declare = "export";
		}
		
		try {
			br = new BufferedReader(new FileReader(shellFilePath));
			
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				if (line.startsWith(declare)) {
					String nameAndValue = line.substring(declare.length(), line.length());
					
					nameAndValue = nameAndValue.trim();
					
					if (nameAndValue.startsWith(name)) {
						variableString = nameAndValue;
						break;
					}
				}
			}
		}catch (Throwable e) {
			throw new ArgoException("Fail to read file : '" + shellFilePath + "'", e);
		} finally {
			FileUtil.close(br);
		}
		
		return variableString;
	}
	
	public static String getProperty(String filePath, String key) {
		return getProperty(filePath, key, null);
	}

	/**
	 * The file must load or an ArgoException is thrown. The default applies only when the key is
	 * absent from a file that loaded.
	 */
	public static String getProperty(String filePath, String key, String defaultValue) {
		Properties properties = new Properties();
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(filePath);
			properties.load(fis);
		} catch (IOException e) {
			throw new ArgoException("Cannot load property file : '" + filePath + "'", e);
		} finally {
			FileUtil.close(fis);
		}

		return properties.getProperty(key, defaultValue);
	}
	
	/**
	 * Resolves "." and ".." segments, which is what makes the temp-directory prefix check in
	 * deleteTmpFile meaningful. I/O errors are rethrown as ArgoException.
	 */
	private String getCanonicalPath(File file){
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			throw new ArgoException(e);
		}
	}
}
