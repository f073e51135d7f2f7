/*
 * Request handlers for the session servers registered on this node. They start and stop a server
 * through a command executor, checked against the process status manager, and report its state by
 * a process lookup or a JMX MBean call. They read and write its session.conf, list the
 * lena-session servers with their ports, and query session data over JMX. Each handler resolves
 * the server from the "serverName" entry of the request map and reports problems as "result" FAIL
 * or as "failMessage". writeFileContents expects keys in the underscore form that readFileContents
 * returns, and each JMX handler opens one connector per call and closes it in finally.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.executor.CommandExecutor;
import argo.agent.common.message.MessageMap;
import argo.agent.common.util.SystemUtil;
import argo.node.agent.server.common.ArgoServer;
import argo.node.agent.server.jmx.JMXConnection;
import argo.node.agent.server.status.ProcessStatus;
import argo.node.agent.server.status.ProcessStatusManager;
import argo.node.agent.server.status.Status;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the static logger, so handler calls share nothing with each other.
 */
public class SessionServerHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(SessionServerHandler.class);

	@RequestHandler("/zodiacServer/startZodiacServer")
	public MessageMap startZodiacServer(MessageMap param) {

		MessageMap resultMap = new MessageMap();
		// The server's home path is the directory the command executor is built on.
		String zodiacHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();

		String id = param.getString("serverName");

		String message = "";
		String mainMessage = "";
		String result = "";

		try {
			// A server in either running state counts as started, so a second start is refused
			// without running the command.
			if (isServerRunning(id)) {
				result = "FAIL";
				message = "Server is already started.";
			} else {

				CommandExecutor commandExecutor = new CommandExecutor(zodiacHome);


				int exitValue = commandExecutor.execute("/start", null, null, false);

				// Success depends on stderr text alone. Exit 0 with stderr "x" gives FAIL with
				// message "x", while exit 1 with empty stderr leaves mainMessage empty and ends as
				// SUCC.
				if((exitValue != 0) || (commandExecutor.getErr().toString().length() > 0)) {
					mainMessage = commandExecutor.getErr().toString();
				}

				if (!"".equals(mainMessage)) {
					result = "FAIL";
					message = mainMessage;
				} else {
					result = "SUCC";
				}
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);

			result = "FAIL";
			message = e.getMessage();
		}

		// failMessage is added only when the result is not SUCC, so a successful reply carries
		// just "result".
		resultMap.putString("result", result);

		if (! "SUCC".equals(result)) {
			resultMap.putString("failMessage", message);
		}

		return resultMap;
	}

	@RequestHandler("/zodiacServer/stopZodiacServer")
	public MessageMap stopZodiacServer(MessageMap param) {

		MessageMap resultMap = new MessageMap();

		String message = "";
		String mainMessage = "";
		String result = "";

		String zodiacHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();

		String id = param.getString("serverName");

		try {
			// The stop command runs only when the status manager reports a running state.
			if (!isServerRunning(id)) {
				result = "FAIL";
				message = "Server is already stopped.";
			} else {

				CommandExecutor commandExecutor = new CommandExecutor(zodiacHome);

				// The same executor call as in start, except that the last flag is true here.
				int exitValue = commandExecutor.execute("/stop", null, null, true);
				if((exitValue != 0) || (commandExecutor.getErr().toString().length() > 0)) {
					mainMessage = commandExecutor.getErr().toString();
				}

				// Polls the status up to five times, one second apart, and leaves as soon as the
				// server is no longer running, so the wait is at most about five seconds.
				int seconds = 5;
				for (int i = 0; i < seconds; i++) {
					if (isServerRunning(id))
						Thread.sleep(1000);
					else
						break;
				}

				// The final status alone decides the result. A stopped server gives SUCC even if
				// stderr had text, and a still-running one gives FAIL with the stderr text, which
				// may be empty.
				if (!isServerRunning(id)) {
					result = "SUCC";
				} else {
					result = "FAIL";
					message = mainMessage;
				}
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result = "FAIL";
			message = e.getMessage();
		}

		resultMap.putString("result", result);


		if ("FAIL".equals(result)) {
			resultMap.putString("failMessage", message);
		}

		return resultMap;
	}

	@RequestHandler("/zodiacServer/checkZodiacServerStatus")
	public MessageMap checkZodiacServerStatus(MessageMap param) {
		// Unlike start and stop, this check looks up an OS process by a marker built from the
		// server id; any positive pid is reported as Started.
		String zodiacId = ArgoServerUtil.getArgoServer(param.getString("serverName")).getId();

		MessageMap result = new MessageMap();
		long pid = SystemUtil.getProcessID("-Dzodiac.name=" + zodiacId);
		if (pid > 0L){
			result.putString("status", "Started");
		} else {
			result.putString("status", "Stopped");
		}

		return result;
	}


	@RequestHandler("/zodiacServer/readFileContents")
	public MessageMap readFileContents(MessageMap param) {
		MessageMap resultMap = new MessageMap();

		ArgoServer argoServer = ArgoServerUtil.getArgoServer(param.getString("serverName"));
		String home = argoServer.getPath();
		String serverType = argoServer.getType();
		String fileStr = null;

		// lena-session servers keep session.conf in the home directory; every other type keeps it
		// under conf/.
		if ("lena-session".equals(serverType)) {
			fileStr = home + File.separator + "session.conf";
		}
		else {
			fileStr = home + File.separator + "conf" + File.separator + "session.conf";
		}

		File file = new File(fileStr);

		// A missing path or a directory returns only failMessage, with no zodiacConfig or
		// zodiacHome.
		if (!file.exists()) {
			resultMap.putString("failMessage", "The file " + fileStr + " does not exist.");
			return resultMap;
		}

		if (!file.isFile()) {
			resultMap.putString("failMessage", fileStr + " is not a file.");
			return resultMap;
		}

		// The converted properties go back together with the home path the file was found under.
		MessageMap mv = getZodiacConfig(file);
		resultMap.putMessageMap("zodiacConfig", mv);
		resultMap.putString("zodiacHome", home);

		return resultMap;
	}

	private MessageMap getZodiacConfig(File fileZodiacConf) {

		MessageMap mvZodiacConf = new MessageMap();

		Properties zodiacProp = FileUtil.readProperties(fileZodiacConf);

		for(Object key : zodiacProp.keySet())
		{
			// Dots in property keys become underscores for the caller, e.g. primary.port becomes
			// primary_port. writeFileContents maps each key back to the file's key of that form, so
			// a key that already held an underscore keeps its name; a new key gets dots.
			mvZodiacConf.putString(key.toString().replace('.', '_'), zodiacProp.getProperty(key.toString()));
		}

		return mvZodiacConf;
	}

	@RequestHandler("/zodiacServer/writeFileContents")
	public MessageMap writeFileContents(MessageMap param) {
		MessageMap resultMap = new MessageMap();

		ArgoServer argoServer = ArgoServerUtil.getArgoServer(param.getString("serverName"));
		String home = argoServer.getPath();
		String serverType = argoServer.getType();
		String fileStr = null;

		if ("lena-session".equals(serverType)) {
			fileStr = home + File.separator + "session.conf";
		}
		else {
			fileStr = home + File.separator + "conf" + File.separator + "session.conf";
		}

		try {

			// With no zodiacConfig in the request, the file is rewritten with its existing
			// properties unchanged.
			MessageMap mvConf = param.getMessageMap("zodiacConfig");

			File fileZodiacConf = new File(fileStr);

			// 기존 파일 파라메터 읽어서 신규 설정만 변경
			Properties zodiacProp = FileUtil.readProperties(fileZodiacConf);

			if (mvConf != null)
			{
				List<String> zodiacList = mvConf.keyList();
				for (String key : zodiacList)
				{
					// Two file keys such as "a.b" and "a_b" both match request key "a_b"; the one
					// the inner loop sees last is the one updated.
					String propKey = key.replace('_', '.');
					for (String fileKey : zodiacProp.stringPropertyNames())
					{
						if (fileKey.replace('.', '_').equals(key))
						{
							propKey = fileKey;
						}
					}
					// Request keys with no match are added, and file keys absent from the request
					// stay, because the whole property set is written back.
					zodiacProp.setProperty(propKey, mvConf.getString(key));
				}
			}

			FileUtil.writeProperties(fileZodiacConf, zodiacProp);

		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			resultMap.putString("failMessage", e.getMessage());
		}

		return resultMap;
	}

	private boolean isServerRunning(String id) {
		ProcessStatus processStatus = ProcessStatusManager.getProcessStatus(id);
		// Only NORMAL_RUNNING and ABNORMAL_RUNNING count as running; any other status is treated
		// as stopped.
		if (processStatus.getStatus() == Status.NORMAL_RUNNING || processStatus.getStatus() == Status.ABNORMAL_RUNNING)
			return true;
		else
			return false;
	}

	@RequestHandler("/zodiacServer/retrieveZodiacList")
	public MessageMap retrieveZodiacList(MessageMap param) {
		// Only lena-session servers are listed, so session.conf is looked for directly under each
		// server's path.
		List<ArgoServer> servers = ArgoServerUtil.getArgoServerList("lena-session");

		MessageMap result = new MessageMap();
		List<MessageMap> serverList = new ArrayList<>();

		for(ArgoServer server: servers) {
			MessageMap serverMap = new MessageMap();

			serverMap.putString("id", server.getId());

			int httpPort = 0;

			File sessionFile = new File(server.getPath()+"/session.conf");
			// The port stays 0 when the file is missing or primary.port is not an integer. For
			// example " 8080 " trims to 8080, while an absent key yields "" and is logged.
			if (sessionFile.isFile()) {
				Properties zodiacProp = FileUtil.readProperties(new File(server.getPath()+"/session.conf"));

				try {
					httpPort = Integer.parseInt(zodiacProp.getProperty("primary.port", "").trim());
				} catch (NumberFormatException e) {
					LOGGER.error("Failed to get service port from EnvInfo",e);
				}
			}

			serverMap.putInt("port", httpPort);

			serverMap.putString("type", server.getType());
			serverMap.putString("path", server.getPath());
			serverMap.putString("version", server.getVersion());

			serverList.add(serverMap);
		}

		result.putMessageMapList("serverList", serverList);

		return result;
	}


	/**
	 * 세션 서비스 현재 상태 조회
	 */
	@RequestHandler("/zodiacServer/retrieveZodiacStatus")
	public MessageMap retrieveZodiacStatus(MessageMap param) {
		MessageMap result = new MessageMap();
		// Declared outside the try so that finally can close it on every path.
		JMXConnector conn = null;

		try {
			String id = param.getString("serverName");
			// Uses the raw serverName with getConnection; a null connector is reported as the
			// server not running.
			conn = JMXConnection.getConnection(id);

			if (conn == null) {
				result.putString("failMessage", "Server is not running.");
			} else {
				MBeanServerConnection mbeanConn = conn.getMBeanServerConnection();

				String mbeanName = "Zodiac:type=Monitor,name=monitor";
				String operationName = "getStatusString";

				ObjectName name = new ObjectName(mbeanName);

				// The operation takes no arguments. Only a String reply is stored as status, and
				// the early return still runs the finally that closes the connector.
				Object mbeanResult = mbeanConn.invoke(name, operationName, null, null);

				if (mbeanResult instanceof String) {
					String text = (String) mbeanResult;
					result.putString("status", text);
				} else {
					result.putString("failMessage", "Fail to get status.");
					return result;
				}
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);

			result.putString("failMessage", "Fail to get status.");

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}

		return result;
	}


	@RequestHandler("/zodiacServer/syncArgoServer")
	public MessageMap syncArgoServer(MessageMap param) {
		MessageMap result = new MessageMap();
		JMXConnector conn = null;

		try
		{
			// Unlike the other JMX handlers, this one resolves the registry id and connects
			// through getZodiacConnection.
			String zodiacId = ArgoServerUtil.getArgoServer(param.getString("serverName")).getId();
			String argoServer = param.getString("argoServer");
			conn = JMXConnection.getZodiacConnection(zodiacId);

			if (conn == null) {
				result.putString("failMessage", "Server is not running.");
			}
			else
			{
				MBeanServerConnection mbeanConn = conn.getMBeanServerConnection();

				String mbeanName = "Zodiac:type=ServerQ,name=tomcat";
				String operationName = "serverSync";

				ObjectName name = new ObjectName(mbeanName);
				Object[] mbeanParam = new Object[1];
				// The argoServer value is the single argument; the signature is left null.
				mbeanParam[0] = argoServer;

				Object mbeanResult = mbeanConn.invoke(name, operationName, mbeanParam, null);

				// Only the exact text "sync complete" gives "success", and other strings give
				// failMessage. A non-String reply adds neither key.
				if (mbeanResult instanceof String) {
					String text = (String) mbeanResult;
					if(text.equals("sync complete") ) {
						result.putString("result", "success");
					} else{
						result.putString("failMessage", "Fail to get status.");
						return result;
					}
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to get status.");

		}
		finally
		{
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (IOException e)
				{
					// Ignore
				}
			}
		}

		return result;
	}

	/**
	 * 서버 현재 연결 중인 argoServer 가져옴
	 */
	@RequestHandler("/zodiacServer/retrieveConnArgoServerList")
	public MessageMap retrieveConnArgoServerList(MessageMap param) {
		MessageMap result = new MessageMap();
		JMXConnector conn = null;

		try {

			String id = param.getString("serverName");
			conn = JMXConnection.getConnection(id);

			if (conn == null) {
				result.putString("failMessage", "Server is not running.");
			} else {
				MBeanServerConnection mbeanConn = conn.getMBeanServerConnection();

				String mbeanName = "Zodiac:type=ServerQ,name=tomcat";
				String operationName = "getServerInfo";

				ObjectName name = new ObjectName(mbeanName);
				Object mbeanResult = mbeanConn.invoke(name, operationName, null, null);

				// A reply that is not a String array leaves neither argoList nor failMessage in
				// the result.
				if (mbeanResult instanceof String[]) {
					String[] servers = (String[]) mbeanResult;
					List<MessageMap> lstMap = new ArrayList<>();
					for (String server : servers) {

						MessageMap argoListMap = new MessageMap();
						// Trace of "S{a=1,b=2,c={x=3,y=4}}": data becomes "a=1,b=2,c", inner
						// "x=3,y=4", and a, b, x, y land in one flat map while "c" is dropped.
						// Pairs are not trimmed, so ", b=2" gives key " b".
						if (server.endsWith("}")) {

							String data = server.substring(server.indexOf("{") + 1, server.length() - 1);
							String innerInfo = "";
							if (data.indexOf('{') > -1) {
								int idx = data.indexOf('{');
								innerInfo = data.substring(idx + 1, data.indexOf('}'));
								data = data.substring(0, idx - 1);
							}
							// A part whose "=" is missing or in first position is skipped, because
							// idx must be above 0.
							String[] datas = data.split(",");
							for (String keyValue : datas) {
								int idx = keyValue.indexOf("=");
								if (idx > 0) {
									argoListMap.putString(keyValue.substring(0, idx), keyValue.substring(idx + 1));
								}
							}

							String[] innerInfos = innerInfo.split(",");
							for (String keyValue : innerInfos) {
								int idx = keyValue.indexOf("=");
								if (idx > 0) {
									argoListMap.putString(keyValue.substring(0, idx), keyValue.substring(idx + 1));
								}
							}

						}

						// Entries not ending in "}" still add an empty map, so the list keeps one
						// entry per server string.
						lstMap.add(argoListMap);
					}
					result.putMessageMapList("argoList", lstMap);
				}

			}
		} catch (Exception e) {

			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to get status.");
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}

		return result;
	}


	/**
	 * Invokes a one-argument MBean operation with the session id and a null signature; all three
	 * lookups in retrieveSessionPossessionList go through it.
	 */
	public Object getSearchResult(MBeanServerConnection mbeanConn, String mbeanName, String operationName, String sessionId) throws Exception {
		Object mbeanResult = null;

		Object[] mbeanParam = new Object[1];
		mbeanParam[0] = sessionId;

		ObjectName name = new ObjectName(mbeanName);
		mbeanResult = mbeanConn.invoke(name, operationName, mbeanParam, null);

		return mbeanResult;
	}


	/**
	 * Nested objects recurse into child maps, arrays become string lists built element by element,
	 * and any other value is stored through toString. A key that throws JSONException is logged
	 * and skipped while the other keys continue.
	 */
	public MessageMap getMapFromJson(JSONObject obj) {
		MessageMap map = new MessageMap();

		Iterator<String> itr = obj.keys();
		while (itr.hasNext()) {
			String key = itr.next();
			try {
				Object value = obj.get(key);

				if (value instanceof JSONObject) {
					MessageMap child = getMapFromJson((JSONObject) value);
					map.putMessageMap(key, child);
				} else if (value instanceof JSONArray) {
					JSONArray arr = (JSONArray) value;
					List<String> strList = new ArrayList<>();

					for(int idx =0; idx <arr.length(); idx++) {
						strList.add(arr.getString(idx));
					}
					map.putStringList(key, strList);
				} else {
					map.putString(key, value.toString());
				}
			} catch (JSONException e) {
				LOGGER.error("Error JSONObject get(" + key + ").", e);
			}
		}

		return map;
	}

	@RequestHandler("/zodiacServer/retrieveSessionPossessionList")
	public MessageMap retrieveSessionPossessionList(MessageMap param) {
		MessageMap result = new MessageMap();
		JMXConnector conn = null;

		try {

			String id = param.getString("serverName");
			String serverType = param.getString("serverType");
			conn = JMXConnection.getConnection(id);

			if (conn == null) {
				result.putString("failMessage", "Server is not running.");
			} else {

				String sessionId = param.getString("sessionId");
				MBeanServerConnection mbeanConn = conn.getMBeanServerConnection();

				Object primSInfo = null;
				// Server type "Z" queries the MainEntry MBean; any other value, including none,
				// queries the Monitor MBean.
				if("Z".equals(serverType)) {
					primSInfo = getSearchResult(mbeanConn,"Zodiac:type=MainEntry,name=entry", "getSessionInfo", sessionId);
				}
				else {
					primSInfo = getSearchResult(mbeanConn,"Zodiac:type=Monitor,name=monitor", "getSessionInfo", sessionId);
				}

				if (primSInfo instanceof String) {
					List<MessageMap> lstMap = new ArrayList<>();
					String jsonText = (String) primSInfo;

					// Keeps the text from the first "{" to the last "}", so "info {\"a\":\"1\"}
					// end" becomes {"a":"1"}. Text without braces throws here and falls to the
					// outer catch.
					jsonText = jsonText.substring(jsonText.indexOf('{'), jsonText.lastIndexOf('}') + 1);
					JSONObject primJsonObj = new JSONObject(jsonText);

					// Each top-level key becomes its own single-entry map in the primary list.
					Iterator itr = primJsonObj.keys();
					while (itr.hasNext()) {
						MessageMap sessionInfoMap = new MessageMap();
						String key = (String) itr.next();
						sessionInfoMap.putString(key, primJsonObj.getString(key));

						lstMap.add(sessionInfoMap);
					}
					result.putMessageMapList("primary", lstMap);
				}

				// The secondary and tomcat replies are parsed whole, without trimming, and each
				// top-level value must itself be a JSON object.
				Object slaveSInfo = getSearchResult(mbeanConn,"Zodiac:type=ServerQ,name=secondary", "search", sessionId);
				if (slaveSInfo instanceof String) {
					List<MessageMap> lstMap = new ArrayList<>();
					String jsonText = (String) slaveSInfo;

					JSONObject slaveJsonObj = new JSONObject(jsonText);

					Iterator itr = slaveJsonObj.keys();
					while (itr.hasNext()) {
						MessageMap sessionInfoMap = new MessageMap();
						String key = (String) itr.next();
						JSONObject jObj = slaveJsonObj.getJSONObject(key);
						sessionInfoMap.putMessageMap(key, getMapFromJson(jObj));

						lstMap.add(sessionInfoMap);
					}
					result.putMessageMapList("slave", lstMap);
				}

				Object tomcatSInfo = getSearchResult(mbeanConn,"Zodiac:type=ServerQ,name=tomcat", "search", sessionId);
				if (tomcatSInfo instanceof String) {
					List<MessageMap> lstMap = new ArrayList<>();
					String jsonText = (String) tomcatSInfo;

					JSONObject tomcatJsonObj = new JSONObject(jsonText);

					Iterator itr = tomcatJsonObj.keys();
					while (itr.hasNext()) {
						MessageMap sessionInfoMap = new MessageMap();
						String key = (String) itr.next();
						JSONObject jObj = tomcatJsonObj.getJSONObject(key);
						sessionInfoMap.putMessageMap(key, getMapFromJson(jObj));

						lstMap.add(sessionInfoMap);
					}
					result.putMessageMapList("tomcat", lstMap);
				}

			}
		} catch (Exception e) {

			// Sections already put before the exception stay in the result alongside failMessage,
			// so a reply may carry both data and an error.
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to get status.");
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}

		return result;
	}


	@RequestHandler("/zodiacServer/version")
	public MessageMap getZodiacServerVersion(MessageMap param) {
		// The version comes from the server registry entry, not from the running process.
		String version = ArgoServerUtil.getArgoServer(param.getString("serverName")).getVersion();

		MessageMap result = new MessageMap();
		result.putString("version", version);

		return result;
	}

	@RequestHandler("/zodiacServer/retrievePortInfo")
	public MessageMap retrievePortInfo(MessageMap param) {

		MessageMap result = new MessageMap();

		ArgoServer argoServer = ArgoServerUtil.getArgoServer(param.getString("serverName"));
		String path = argoServer.getPath();

		// lena-session servers keep session.conf in the home directory, other types under conf/.
		String fileStr = "lena-session".equals(argoServer.getType()) ? path + File.separator + "session.conf"
				: path + File.separator + "conf" + File.separator + "session.conf";

		File file = new File(fileStr);

		// An invalid path returns zodiacPort 0 and no httpPort entry.
		if (!file.exists() || !file.isFile()) {
			LOGGER.error("The session config file path(" + fileStr + ") is not valid.");
			result.putInt("zodiacPort", 0);
			return result;
		}

		Properties zodiacProp = FileUtil.readProperties(file);

		String zodiacPort = zodiacProp.getProperty("primary.port", "");
		zodiacPort = zodiacPort.trim();

		// A missing or non-numeric primary.port becomes 0, which the reply uses for an unknown
		// port.
		try {
			result.putInt("zodiacPort", Integer.parseInt(zodiacPort));
		} catch (NumberFormatException e) {
			LOGGER.error("Fail to retrieve session port", e);
			result.putInt("zodiacPort", 0);
		}

		// httpPort is always 0 on this path; no value is read for it.
		result.putInt("httpPort", 0);

		return result;
	}

}
