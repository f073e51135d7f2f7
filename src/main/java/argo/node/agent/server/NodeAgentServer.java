package argo.node.agent.server;

import argo.agent.common.env.Environment;
import argo.agent.common.message.MessageMap;
import argo.agent.common.reflection.RequestHandlerProxy;
import argo.agent.common.util.DigestManager;
import argo.agent.common.util.HashUtil;
import argo.agent.net.client.manager.NodeAgentManager;
import argo.agent.net.server.channel.NodeAgentServerInitializer;
import argo.common.util.WindowUtil;
import argo.node.agent.server.counter.executor.ScheduledExecutorManager;
import argo.node.agent.server.handler.LicenseHandler;
import argo.node.agent.server.status.ProcessStatusManager;
import argo.node.agent.server.util.ArgoServerUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import lena.license.common.util.SystemUtil;
import lena.license.common.vo.License;
import lena.license.common.vo.LicenseStatus;
import lena.license.validator.LicenseValidator;

import org.apache.commons.io.FileUtils;
import org.hyperic.sigar.Sigar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * NodeAgentServer의 시동과 멈춤을 담당한다.
 * Netty기반의 NodeAgentServer는 시동은 NodeAgent의 Port를 확인하고 적합한 Port를 할당하여  서비스를 시작한다.
 * 서비스 기능의 시작과 멈춤을 담당한다.
 * </pre>
 */
public class NodeAgentServer {

	/**
	 * Shared logger for manager API calls and registration results; console messages for the
	 * command-line user go to System.out instead.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(NodeAgentServer.class);
	/** folder간 separator */
	private static final String FOLDER_SEPARATOR = "/";
	/** windowsFolder간 separator */
	private static final String WINDOWS_FOLDER_SEPARATOR = "\\";
	/** localhost ip 주소 */
	private static final String LOCALHOST = "127.0.0.1";
	/**
	 * 스케줄 실행을 담당하는 ExecutorService Object
	 */
	public static ScheduledExecutorManager scheduledExecutorManager = null;
	/**
	 * Created lazily by startNodeAgentServer with a single thread that accepts connections; it
	 * stays null in a process that never started the server, which is why stopNodeAgentServer
	 * checks it before shutting it down.
	 */
	private static EventLoopGroup bossGroup = null;
	/**
	 * Handles accepted connections; its thread count comes from agent.server.worker (32 by
	 * default) when startNodeAgentServer creates it.
	 */
	private static EventLoopGroup workerGroup = null;

	/**
	 * Context path placed between host:port and /rest/nodes in every manager URL built for
	 * registration and unregistration.
	 */
	private static String MANAGER_CONTEXT_PATH = "/lena";

	/**
	 * <pre>
	 * Agent 실행시 필요한 환경변수를 설정한다.
	 * lena.home을 인자 또는 시스템 프로퍼티에서 찾아보고 없으면 프로그램이 수행된 Path에서 가져온다.
	 * log.home을 인자, 시스템 프로퍼티에서 찾아보고 없으면 default값인 ${lena.home}/logs를 사용한다.
	 * </pre>
	 */
	public static void setSystemProperties() {
		// lena.home을 인자, 시스템 프로퍼티에서 찾아보고 없으면 프로그램이 수행된 Path에서 가져온다.
		// log.home을 인자, 시스템 프로퍼티에서 찾아보고 없으면 $LENA_HOME/logs를 사용한다.
		String lenaHome = System.getProperty("lena.home");
		// Both values are read before lena.home may be overwritten below, so a log.home given on
		// the command line always wins over the default.
		String logHome = System.getProperty("log.home");
		if (lenaHome == null || lenaHome.isEmpty()) {
			// Falls back to the path of the class path root. On Windows a URL path such as
			// /C:/lena/ becomes C:/lena/ through replacePathToUse.
			lenaHome = replacePathToUse(ClassLoader.getSystemResource("").getPath());
			System.setProperty("lena.home", lenaHome);
		}

		if (logHome == null || logHome.isEmpty()) {
			// If lenaHome ends with a slash, the joined value can hold a doubled separator;
			// replacePathToUse folds it, e.g. C:/lena/ + \ + logs becomes C:/lena//logs and then
			// C:/lena/logs.
			System.setProperty("log.home", replacePathToUse(lenaHome + File.separator + "logs"));
		}
	}

	/**
	 * <pre>
	 * LENA_HOME/conf/agent.conf 파일을 확인하여 boolean으로 리턴한다.
	 * </pre>
	 *
	 * @return 설정파일 존제여부
	 */
	public static boolean confFileExists() {
		// Resolved from the lena.home system property, so setSystemProperties must have run first;
		// only existence is checked, not the file's contents.
		File confFile = new File(
				System.getProperty("lena.home") + File.separator + "conf" + File.separator + "agent.conf");

		return confFile.exists();
	}

	/**
	 * <pre>
	 * 설정 파일을 설정한다.
	 * 설정된 파일은 LENA_HOME하의 conf 폴더에 agent.conf 로 작성된다.
	 * </pre>
	 *
	 * @param agentPort
	 *            agent port number
	 */
	public static void setConfiguration(String agentPort) {
		// Same path as confFileExists and loadProp; all three must agree or a newly written file
		// would not be the one that gets loaded.
		File confFile = new File(
				System.getProperty("lena.home") + File.separator + "conf" + File.separator + "agent.conf");

		// Stays 0 only if every branch below exits; a valid run always leaves a value between 1024
		// and 65535 here.
		int port = 0;
		// 설정 화일 이 존제하지 않을경우
		if (!confFileExists()) {
			// New-file branch: the port comes from the argument if present, else from a
			// type-dependent default, and is then range-checked before anything is written.
			try {
				if (agentPort != null && !agentPort.isEmpty()) {
					port = Integer.parseInt(agentPort);
				} else {
					port = 16800; // default port
					try {
						// If the agent type cannot be determined, the exception is ignored and the
						// 16800 default stays.
						if ("lena-web".equals(ArgoServerUtil.getAgentType())) {
							port = 16900; // lena-web일때 default port
						}						
					} catch (Exception e) {
					}			
				}				
				// The range check also covers the default ports, e.g. 16800 passes, while an
				// argument of 80 or 70000 ends the process with status 1.
				if (port < 1024 || port > 65535) {
					System.out.println("Please input 1024 ~ 65535.");
					System.exit(1);
				}
			} catch (NumberFormatException nu) {
				System.out.println("Please input valid port.");
				System.exit(1);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}

			// Opened only after validation, so an invalid port never leaves a half-written
			// configuration behind.
			FileOutputStream fos = null;
			try {
				// Set Default.
				Properties properties = new Properties();
				// Records the account that created the file; checkUser later refuses to run under
				// any other account.
				properties.setProperty("agent.server.user", System.getProperty("user.name"));
				properties.setProperty("agent.server.port", Integer.toString(port));
				properties.setProperty("agent.server.worker", "32");
				properties.setProperty("advertiser.enable", "true");
				properties.setProperty("advertiser.interval", "2000");
				/* Manager와의 최초접속시 접속 IP는 localhost가 default이나 사용자가 정의 할 수 있도록
				 * 설정한다. */
				properties.setProperty("advertiser.server.address", LOCALHOST);
				properties.setProperty("advertiser.server.port", "16100");
				properties.setProperty("advertiser.server.httpPort", "65536");
				properties.setProperty("advertiser.server.uuid", "-");
				/* Node Status Check Interval */
				properties.setProperty("status.check.interval", "2000");

				// Make Dir.
				File confDir = new File(System.getProperty("lena.home") + File.separator + "conf");
				// A plain file named conf blocks creation of the directory and ends the process
				// rather than overwriting it.
				if (confDir.exists()) {
					if (!confDir.isDirectory()) {
						System.out.println("Can not make Agent config file.");
						System.exit(1);
					}
				} else {
					// mkdir creates only the last level, so lena.home itself must already exist.
					if (!confDir.mkdir()) {
						System.out.println("Can not make Agent config directory.");
						System.exit(1);
					}
				}

				// Store.
				fos = new FileOutputStream(confFile);
				// Store failures are printed but do not end the process; loadProp then runs
				// against whatever the file system holds.
				properties.store(fos, "Agent Configuration");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			// Existing-file branch: the file is rewritten only when a port argument is given;
			// without one it is left untouched and its stored port is used.
			try {
				if (agentPort != null && !agentPort.isEmpty()) {
					port = Integer.parseInt(agentPort);
					if (port < 1024 || port > 65535) {
						System.out.println("Please input 1024 ~ 65535.");
						System.exit(1);
					}

					// Loads every existing key so that only agent.server.port changes and all
					// other settings, including agent.server.user, survive the rewrite.
					Properties prop = new Properties();

					// Load
					InputStream input = null;
					try {
						input = new FileInputStream(confFile);
						prop.load(input);

						// Set
						prop.setProperty("agent.server.port", Integer.toString(port));
					} catch (IOException ex) {
						throw ex;
					} finally {
						if (input != null) {
							try {
								input.close();
							} catch (IOException e) {
							}
						}
					}

					// Store
					FileOutputStream fos = null;
					try {
						// The file is reopened for writing only after reading has finished and the
						// input stream is closed, since opening it for output truncates it.
						fos = new FileOutputStream(confFile);
						prop.store(fos, "Agent Configuration");
					} catch (IOException e) {
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
							}
						}
					}
				}
			} catch (NumberFormatException nu) {
				System.out.println("Please input valid port.");
				System.exit(1);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		}

		// Runs on both branches, so Environment always reflects the file as it stands after this
		// method.
		loadProp();
	}

	/**
	 * 설정화일을 읽어들인다.
	 */
	public static void loadProp() {
		File confFile = new File(
				System.getProperty("lena.home") + File.separator + "conf" + File.separator + "agent.conf");

		// Makes every agent.conf key available through Environment.getProperty for the rest of the
		// run.
		Environment.load(confFile.getAbsolutePath());
		System.setProperty("agent.conf", replacePathToUse(confFile.getAbsolutePath()));
	}

	/**
	 * 실행시 실행정보를 콘솔에 출력한다.
	 */
	private static void printExecuteInfo() {
		System.out.println("");
		System.out.println("--------------------------------");
		System.out.println("           LENA Agent           ");
		System.out.println("--------------------------------");
		System.out.println("Using LENA_HOME    : " + System.getProperty("lena.home"));
		System.out.println("Using JAVA_HOME    : " + replacePathToUse(System.getProperty("java.home")));
		System.out.println("Using CONF_FILE    : " + System.getProperty("agent.conf"));
		System.out.println("Using LOG_HOME     : " + System.getProperty("log.home"));
		System.out.println("Using RUN_USER     : " + Environment.getProperty("agent.server.user"));
		System.out.println("Using PORT         : " + Environment.getProperty("agent.server.port"));
		System.out.println("Using UUID         : " + System.getProperty("node.uuid"));
	}

	/**
	 * Gives the node a stable identity stored in etc/info/node-uuid.info and published as the
	 * node.uuid system property; unregistFromManager hashes this value into the node id, so it
	 * must run before any manager call.
	 */
	private static void setUUID() {
		File infoDir = new File(System.getProperty("lena.home") + File.separator + "etc" + File.separator + "info");
		if (infoDir.exists()) {
			if (!infoDir.isDirectory()) {
				System.out.println("Can not make Agent uuid file.");
				System.exit(1);
			}
		} else {
			try {
				FileUtils.forceMkdir(infoDir);
			} catch (IOException ie) {
				System.out.println("Can not make Agent info directory.");
				System.exit(1);
			}
		}

		// Once this file exists its content is reused as is, so the UUID survives later hardware
		// or path changes.
		File uuidFile = new File(infoDir.getAbsolutePath() + File.separator + "node-uuid.info");
		String uuid = "";
		if (uuidFile.exists()) {
			try {
				uuid = FileUtils.readFileToString(uuidFile);
			} catch (IOException e) {
				System.out.println("Can not read Agent uuid.");
				System.exit(1);
			}
		} else {
			// First run only: derives a name-based UUID from the hardware id joined with
			// lena.home, so the same machine and install path always yield the same UUID, while
			// two installs on one machine get different ones.
			String macAddr = SystemUtil.getHardwareId();
			String lenaHome = System.getProperty("lena.home");
			uuid = UUID.nameUUIDFromBytes((macAddr + lenaHome).getBytes()).toString();
			try {
				FileUtils.write(uuidFile, uuid);
			} catch (IOException e) {
				System.out.println("Can not make Agent uuid file.");
				System.exit(1);
			}
		}
		// Set in both branches; printExecuteInfo and unregistFromManager read this property.
		System.setProperty("node.uuid", uuid);

	}

	/**
	 * 현재 실행 계정과 설정파일의 계정을 비교한다.
	 */
	private static void checkUser() {
		// The stored user comes from agent.server.user, written by setConfiguration when the file
		// was first created.
		String envUser = Environment.getProperty("agent.server.user");
		String runUser = System.getProperty("user.name");

		// An exact string comparison: any other account, including one whose name differs only in
		// case, ends the process with status 1.
		if (!envUser.equals(runUser)) {
			System.out.println("Deny Access : [ " + runUser + " ]. Not " + envUser);
			System.exit(1);
		}
	}

	/**
	 * Collects the -autoReg options into a fixed 12-slot array whose positions registToManager
	 * reads by index, so both methods must change together. Scanning starts at index 1 because
	 * args[0] is the command; a flag's value is taken from the next argument, a flag in last
	 * position with no value is ignored, and a repeated flag keeps its last value.
	 */
	private static String[] parseRegistInfo(String[] args) {
		String[] regInfo = null;
		String managerInfo = null;
		String nodeGroupNm = null;
		String nodeNm = null;
		String clusterNm = null;
		String masterNodeNm = null;
		String retryTimeout = null;
		String license = null;
		String registLevel = null;
		String registOption = null;
		String serverNm = null;
		String startServer = null; // start Server
		String addressType = null;
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("-autoReg") && args.length > i + 1) {
				managerInfo = args[i + 1];
			}
			if (args[i].equals("-registLevel") && args.length > i + 1) {
				registLevel = args[i + 1];
			}
			if (args[i].equals("-registOption") && args.length > i + 1) {
				registOption = args[i + 1];
			}

			if (args[i].equals("-nm") && args.length > i + 1) {
				nodeNm = args[i + 1];
			}
			if (args[i].equals("-ng") && args.length > i + 1) {
				nodeGroupNm = args[i + 1];
			}
			if (args[i].equals("-cluster") && args.length > i + 1) {
				clusterNm = args[i + 1];
			}
			if (args[i].equals("-masterNode") && args.length > i + 1) {
				masterNodeNm = args[i + 1];
			}
			// Only this flag is checked for a numeric value; the NumberFormatException is rethrown
			// and ends main.
			if (args[i].equals("-retryTimout") && args.length > i + 1) {
				retryTimeout = args[i + 1];
				/* -rt 옵션이 number가 아닌 경우 validation 처리 */
				try {
					Long.parseLong(retryTimeout);
				} catch (NumberFormatException e) {
					System.out.println("'-rt' option must be valid number.");
					throw e;
				}
			}
			if (args[i].equals("-license") && args.length > i + 1) {
				license = args[i + 1];
			}
			if (args[i].equals("-serverNm") && args.length > i + 1) {
				serverNm = args[i + 1];
			}

			// start Server
			if (args[i].equals("-ss") && args.length > i + 1) {
				startServer = args[i + 1];
			}
			if (args[i].equals("-addressType") && args.length > i + 1) {
				addressType = args[i + 1];
			}
		}

		// Returns null when -autoReg is absent, which startNodeAgentServer reads as no
		// registration; every other slot stays null unless its flag was given.
		if (managerInfo != null) {
			regInfo = new String[12];
			regInfo[0] = managerInfo;
			regInfo[1] = nodeGroupNm;
			regInfo[2] = nodeNm;
			regInfo[3] = clusterNm;
			regInfo[4] = retryTimeout;
			// Slot 4 holds the retry timeout and slot 5 the master node name, which is not the
			// order the flags are parsed in; registToManager depends on these exact positions.
			regInfo[5] = masterNodeNm;
			regInfo[6] = license;
			regInfo[7] = registLevel;
			regInfo[8] = registOption;
			regInfo[9] = serverNm;
			
			// start Server
			regInfo[10] = startServer; 
			regInfo[11] = addressType; 

		}

		return regInfo;
	}

	/**
	 * <pre>
	 * Unregist Command의 Parameter를 parsing 한다.
	 * </pre>
	 *
	 * @param args
	 *            startup parameter
	 *
	 * @return 파싱된 Parameter 배열
	 */
	public static String[] parseUnregistInfo(String[] args) {
		String[] regInfo = null;
		String managerInfo = null;
		String forceOption = "N";
		String retryTimeout = null;
		String deleteServerFiles = "N";
		String stopServer = "N";
		// Value flags take the next argument while -force, -deleteFiles and -stopServer are bare
		// switches that turn their default N into Y.
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("-unReg") && args.length > i + 1) {
				managerInfo = args[i + 1];
			}
			if (args[i].equals("-force")) {
				forceOption = "Y";
			}
			if (args[i].equals("-retryTimout") && args.length > i + 1) {
				retryTimeout = args[i + 1];
				/* -rt 옵션이 number가 아닌 경우 validation 처리 */
				try {
					Long.parseLong(retryTimeout);
				} catch (NumberFormatException e) {
					System.out.println("'-rt' option must be valid number.");
					throw e;
				}
			}
			if (args[i].equals("-deleteFiles")) {
				deleteServerFiles = "Y";
			}
			if (args[i].equals("-stopServer")) {
				stopServer = "Y";
			}
		}

		// Five slots read by index in unregistFromManager: manager info, force, retry timeout,
		// delete files, stop server; null is returned without -unReg.
		if (managerInfo != null) {
			regInfo = new String[5];
			regInfo[0] = managerInfo;
			regInfo[1] = forceOption;
			regInfo[2] = retryTimeout;
			regInfo[3] = deleteServerFiles;
			regInfo[4] = stopServer;
		}

		return regInfo;
	}

	/**
	 * <pre>
	 * Agent를 시작한다.
	 * 시작시 입력되는 명령어중 first parameter는 실행 명령어이며 second parameter는 agent Port이다.
	 * 시작/중지/설정 명령어만 parameter로 받아들이며 그외는 usage를 표시한다.
	 * </pre>
	 *
	 * @param args
	 *            처음 실행된 parameter
	 *
	 * @exception Exception
	 *                exception occurrence
	 */
	public static void main(String[] args) throws Exception {
		// Exits before anything else unless args[0] is one of the accepted commands.
		validateArguments(args);

		String option = ""; // first parameter(실행 명령어)
		String agentPort = ""; // second parameter(agent Port)
		if (args.length >= 1) {
			option = args[0];

			// The second argument counts as a port only when it is not a flag, e.g. -start 16800
			// -autoReg ... uses 16800 while -start -autoReg ... keeps the stored or default port.
			if (args.length >= 2 && !args[1].startsWith("-")) {
				agentPort = args[1];
			}
		}

		/* 시스템 환경변수 설정 */
		setSystemProperties();
		// A first argument of -unReg passes validation but matches none of these branches, so only
		// system properties are set.
		if ("-config".equals(option)) {
			/* 설정 화일 설정 */
			setConfiguration(agentPort);
			/* User확인 */
			checkUser();
			/* 시스템정보 확인 */
			setUUID();
			/* 실행확인 정보 출력 */
			printExecuteInfo();
		} else if ("-start".equals(option)) {
			/* 파라미터에서 Manager 접속정보를 가져옴 */
			String[] regInfo = parseRegistInfo(args);
			/* 설정 화일 설정 */
			setConfiguration(agentPort);
			/* User확인 */
			checkUser();
			/* 시스템정보 확인 */
			setUUID();
			/* Agent 시작 전 준비사항 */
			initializeBeforeStart();
			/* Manager Open API Caller가 가동되기 전에 Listner 기동 */
			/* 이후 Manager에서 Node상태정보를 읽어들일 때 가용할 Port를 Listening하도록 */
			startNodeAgentServer(Integer.parseInt(Environment.getProperty("agent.server.port")), regInfo);
		} else if ("-stop".equals(option)) {
			/* 설정 화일 설정 */
			setConfiguration(agentPort);
			/* User확인 */
			checkUser();
			/* 시스템정보 확인 */
			setUUID();
			/* Unregist 옵션이 있을경우 */
			for (int i = 0; i < args.length; i++) {
				// Unregistration runs before the agent is stopped; each -unReg followed by a value
				// triggers one call with the options parsed from the whole argument list.
				if (args[i].equals("-unReg") && args.length > i + 1) {
					// The boolean result is not checked, so the agent is stopped whether or not
					// the manager accepted the removal.
					unregistFromManager(parseUnregistInfo(args));
				}
			}
			/* Agent 중지 */
			stopNodeAgentServer(Integer.parseInt(Environment.getProperty("agent.server.port")));
		}
	}

	/**
	 * Single-manager form: no fallback address, same retry rules.
	 */
	private static HttpResponse callManagerOpenApi(String apiURL, String postParams, String method, long retryInterval,
			long retryTimeout) throws ConnectException {
		return callManagerOpenApi(apiURL, null, postParams, method, retryInterval, retryTimeout);
	}

	/**
	 * Manager Agent를 사용할수 없는 경우 Slave Manager Agent를 사용할 수 있도록 Retry 기능 추가.
	 */
	private static HttpResponse callManagerOpenApi(String apiURL, String subApiURL, String postParams, String method,
			long retryInterval, long retryTimeout) throws ConnectException {
		// Retry window start; elapsed time includes time spent inside calls, so with the default
		// 10000 ms connect timeout a slow host uses up the window faster than the sleeps alone.
		long startAt = System.currentTimeMillis();
		HttpResponse response = null;

		// Strips the query string for logging, since it carries the digest key.
		String managerAddr = ((apiURL.indexOf('?') > 0) ? apiURL.substring(0, apiURL.lastIndexOf('?')) : apiURL);
		String subManagerAddr = null;
		if (subApiURL != null) {
			subManagerAddr = ((subApiURL.indexOf('?') > 0) ? subApiURL.substring(0, subApiURL.lastIndexOf('?'))
					: subApiURL);
		}
		// Default connect timeout is 10000 ms when openApi.connection.timeout is not set.
		int connectionTimeout = Integer.parseInt(Environment.getProperty("openApi.connection.timeout", "10000"));
		LOGGER.info("Try to call Manager Open API [ Addr : " + managerAddr + "]");
		LOGGER.trace("  Params       : " + postParams + " " + Arrays.toString(parseGetParam(apiURL)));
		LOGGER.trace("  Method       : " + method);
		LOGGER.trace("  Conn Timeout : " + connectionTimeout);

		/* Add Loop for Retry API call. */
		boolean success = false;

		// Outer loop retries the primary address. Every failure the single-call helper reports is
		// a ConnectException, so all of them are retried until the window passes; any response
		// other than 404 counts as success and is returned to the caller.
		while (true) {
			try {
				response = callManagerOpenApi(apiURL, postParams, method, connectionTimeout);
				// A 404 is treated like a connection failure so that a manager whose service is
				// not yet deployed is retried instead of being reported as a final answer.
				if (response.getResponseCode() == 404) {
					throw new ConnectException("Response Code is 404, Manager service may not be ready.");
				}
				success = true;
			} catch (ConnectException e) {
				// Once the window is exceeded, the error is logged and control falls through to
				// the fallback address instead of retrying.
				if ((System.currentTimeMillis() - startAt) > retryTimeout) {
					LOGGER.error("Fail to call Manager Open API [Addr : " + managerAddr + "]" + e.getMessage()
							+ " while " + (retryTimeout / 1000) + " sec.", e);
				} else {
					LOGGER.warn("Fail to call Manager Open API [Addr : " + managerAddr + "], " + e.getMessage()
							+ ". It will be retried after " + (retryInterval / 1000) + " sec.");
					try {
						Thread.sleep(retryInterval);
					} catch (InterruptedException e1) {
					}
					// Example: with a 10000 ms interval and a 60000 ms timeout, the primary
					// address is tried about every 10 seconds until more than 60 seconds have
					// passed since the first attempt.
					continue;
				}
			}

			// The clock is reset so the fallback address gets its own full retry window after the
			// primary one is exhausted.
			startAt = System.currentTimeMillis();

			// Master 호출이 실패한 경우 Slave Manager로 재시도한다.
			while (!success && subApiURL != null) {
				// Entered only when the primary never succeeded and a fallback URL exists; the
				// same 404 and timeout rules apply.
				try {
					response = callManagerOpenApi(subApiURL, postParams, method, connectionTimeout);
					if (response.getResponseCode() == 404) {
						throw new ConnectException("Response Code is 404, Manager service may not be ready.");
					}
				} catch (ConnectException e) {
					if ((System.currentTimeMillis() - startAt) > retryTimeout) {
						LOGGER.error("Fail to call Manager Open API [Addr : " + subManagerAddr + "]" + e.getMessage()
								+ " while " + (retryTimeout / 1000) + " sec.", e);
						// Window exhausted for the fallback too; response keeps whatever value it
						// had, which is null when no attempt ever returned.
						break;
					} else {
						LOGGER.warn("Fail to call Manager Open API [Addr : " + subManagerAddr + "], " + e.getMessage()
								+ ". It will be retried after " + (retryInterval / 1000) + " sec.");
						try {
							Thread.sleep(retryInterval);
						} catch (InterruptedException e1) {
						}
						continue;
					}
				}

				// A returned response of any code other than 404 ends fallback retries.
				break;
			}

			// The outer loop never repeats past this point; all repetition happens through
			// continue.
			break;
		}
		// May be null when no attempt produced a response; callers check getResponseCode only
		// inside their own catch blocks.
		return response;
	}

	/**
	 * Performs one HTTP exchange and turns every failure into ConnectException so the retrying
	 * caller treats them all alike.
	 */
	private static HttpResponse callManagerOpenApi(String apiURL, String postParams, String method, int connectionTimout)
			throws ConnectException {
		int responseCode = 0;
		String responseContents = null;
		String managerAddr = null;

		try {
			URL url = new URL(apiURL);
			// Kept only for the error log; the URL's query string, which holds the key, is left
			// out.
			managerAddr = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort();
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(connectionTimout);
			con.setRequestMethod(method);
			con.setRequestProperty("Accept", "application/json");
			con.setRequestProperty("Content-Type", "application/json");
			con.setDoOutput(true);
			// DELETE requests send no body; the other methods send postParams as UTF-8, so
			// postParams must not be null for them.
			if (!method.equals("DELETE")) {
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.write(postParams.getBytes(StandardCharsets.UTF_8));
				wr.flush();
				wr.close();
			}

			responseCode = con.getResponseCode();

			BufferedReader br;
			// Non-200 replies are read from the error stream so the manager's error text can be
			// logged and returned to the caller.
			if (responseCode == 200) { // 정상 호출
				br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			} else { // 에러 발생
				br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
			}

			StringBuffer response = new StringBuffer();
			String inputLine;
			// Lines are joined without separators, which is enough for the JSON bodies parsed by
			// the callers.
			while ((inputLine = br.readLine()) != null) {
				response.append(inputLine);
			}

			br.close();
			responseContents = response.toString();
			LOGGER.trace("  Respose Code : " + responseCode);
			LOGGER.trace("  Response     : " + responseContents);

		} catch (ConnectException e) {
			LOGGER.trace("Error Occured while call Manager Open API", e);
			throw e;
		} catch (SocketException e) {
			LOGGER.trace("Error Occured while call Manager Open API", e);
			// Socket errors such as resets are mapped to ConnectException so the caller retries
			// them.
			throw new ConnectException(e.getMessage());
		} catch (Exception e) {
			LOGGER.error("Fail to call Manager Open API [Addr : " + managerAddr + "]" + e.getMessage());
			LOGGER.trace("Error contents is like below.", e);
			// Every other failure, including malformed URLs, is also retried by the caller until
			// its window expires.
			throw new ConnectException(e.getMessage());
		}

		// Only reached after a complete read, so responseCode here is always the server's real
		// status.
		return new HttpResponse(responseCode, responseContents);
	}

	/**
	 * <pre>
	 * manager에서 해당 node를 삭제한다.
	 *
	 * NodeAgentServer 중지시 입력되는 argument를 이용해서 manager의 node rest api를 DELETE로 호출하여 unregister를 진행한다.
	 * </pre>
	 *
	 * @param param
	 *            unregist parameter
	 * @return unregist 성공시 true, 실패시 false
	 */
	public static boolean unregistFromManager(String[] param) {
		boolean existSlaveManagerInfo = false;

		// param[0] has the form primary[,fallback], each entry ip:port or ip:port:userId:fourth;
		// only the first two entries are used.
		String[] managerInfoArray = param[0].split(",");

		String masterManagerInfo = managerInfoArray[0];
		String params[] = masterManagerInfo.split(":");
		String managerIP = null;
		String managerPort = null;
		// An entry without a colon leaves IP and port null, and the URL below is built with those
		// values.
		if (params.length >= 2) {
			managerIP = params[0];
			managerPort = params[1];
		}
		String slaveManagerIP = null;
		String slaveManagerPort = null;
		String slaveManagerInfo = null;
		// The fallback is used only when its entry splits into at least two fields.
		if (managerInfoArray.length >= 2) {
			slaveManagerInfo = managerInfoArray[1];
			String params2[] = slaveManagerInfo.split(":");
			if (params2.length >= 2) {
				slaveManagerIP = params2[0];
				slaveManagerPort = params2[1];
				existSlaveManagerInfo = true;
			}
		}

		String forceOption = param[1];
		String retryTimeout = param[2];
		String deleteServerFiles = param[3];
		String stopServer = param[4];

		// The key is derived from the whole primary entry, so the user id in a four-field entry
		// changes it; a null key means digesting failed and unregistration stops.
		String key = digestKey(masterManagerInfo);
		try {
			if (key == null) {
				return false;
			}

			// The node id is a hash of node.uuid, so it matches the id used at registration only
			// if setUUID produced the same UUID.
			int nodeId = HashUtil.hash(System.getProperty("node.uuid"));

			// The key is URL-encoded because it travels in the query string.
			String apiURL = "http://" + managerIP + ":" + managerPort + MANAGER_CONTEXT_PATH + "/rest/nodes/" + nodeId
					+ "?key=" + URLEncoder.encode(key, "UTF-8");

			// These parameters start with & because the URL already has ?key=...; the same suffix
			// is appended to the fallback URL.
			String deleteParam = "&force=" + forceOption;

			deleteParam += "&deleteFiles=" + deleteServerFiles;
			deleteParam += "&stopServer=" + stopServer;
			apiURL += deleteParam;

			String postParams = ""; // HTTP DELETE 에는 공백

			// Unregistration defaults are a 3000 ms interval and a 10000 ms window, shorter than
			// registration's.
			long unregRetryInterval = Long
					.parseLong(Environment.getProperty("openApi.unreg.retryInterval", "3000"));
			// A -retryTimout value replaces the configured window; it was already checked as
			// numeric in parseUnregistInfo.
			long unregRetryTimeout = Long.parseLong(retryTimeout == null
					? Environment.getProperty("openApi.unreg.retryTimeout", "10000") : retryTimeout);
			HttpResponse response = null;

			// The fallback gets its own key derived from its own entry.
			if (existSlaveManagerInfo) {
				String slaveKey = digestKey(slaveManagerInfo);
				String slaveApiURL = "http://" + slaveManagerIP + ":" + slaveManagerPort + MANAGER_CONTEXT_PATH
						+ "/rest/nodes/" + nodeId + "?key=" + URLEncoder.encode(slaveKey, "UTF-8");

				slaveApiURL += deleteParam;

				response = callManagerOpenApi(apiURL, slaveApiURL, postParams, "DELETE", unregRetryInterval,
						unregRetryTimeout);
			} else {
				response = callManagerOpenApi(apiURL, postParams, "DELETE", unregRetryInterval, unregRetryTimeout);
			}

			// Any non-200 status, including one from the fallback, is a failure; a null response
			// raises an exception here and also returns false.
			if (response.getResponseCode() == 200) {
				ObjectMapper objectMapper = new ObjectMapper();
				Map<String, String> responseMap = objectMapper.readValue(response.getContents(),
						new TypeReference<Map<String, String>>() {
						});

				// With -force, a license file whose type is Manager is deleted after a successful
				// unregistration; other license types are kept.
				if (forceOption.equals("Y")) {
					LicenseStatus licenseStatus = LicenseValidator.validate(LicenseHandler.LICENSE_FILE_PATH);
					License license = licenseStatus.getLicense();

					if (license != null && license.getType().equals("Manager")) {
						File file = new File(LicenseHandler.LICENSE_FILE_PATH);
						try {
							file.delete();
							LOGGER.warn(
									"Manager License file is deleted by scale-in command.[Issue No : " + license.getIssueNo() + "]");
						} catch (Exception e) {
						}
					}
				}

				LOGGER.info("");
				LOGGER.info("==== Node Unregist Result ========================");
				// Keys are sorted so the logged result has a stable order regardless of the map
				// implementation.
				List<String> keyList = new ArrayList<>(responseMap.keySet());
				Collections.sort(keyList);
				for (String resKey : keyList) {
					LOGGER.info(resKey + " : " + responseMap.get(resKey));
				}
				LOGGER.info("==================================================");
			} else {
				LOGGER.info("");
				LOGGER.error("==== Fail to regist node, ResponseCode : "
						+ (response.getResponseCode() == -1 ? "N/A" : response.getResponseCode()) + " ========");
				LOGGER.error(response.getContents());
				LOGGER.error("=================================================");
				// The failure log uses N/A when the code is -1, the HttpResponse default.
				return false;
			}
		} catch (Exception e) {
			LOGGER.error("Fail to unregist node : " + e.getMessage());
			// Parsing or encoding errors also end in false, so the caller only sees the boolean.
			return false;
		}

		return true;
	}

	/**
	 * Builds the message for the manager key from a colon-separated entry: two fields give ip +
	 * port + admin, e.g. host:7700 gives host7700admin, and four fields give ip + port + third
	 * field, with the fourth field ignored.
	 */
	public static String digestKey(String param) {
		String params[] = param.split(":");
		String managerIP = null;
		String managerPort = null;
		String userId = null;
		StringBuilder message = new StringBuilder();
		String key = null;

		try {
			// Any other field count leaves the message empty and it is still digested, so a key is
			// returned rather than null.
			if (params.length == 2) {
				managerIP = params[0];
				managerPort = params[1];
				message.append(managerIP).append(managerPort).append("admin");
			}
			if (params.length == 4) {
				managerIP = params[0];
				managerPort = params[1];
				userId = params[2];
				message.append(managerIP).append(managerPort).append(userId);
			}
			// SHA-512 through DigestManager; any exception is logged and leaves key null, which
			// both callers treat as failure.
			key = DigestManager.digest(message.toString(), "SHA-512");
		} catch (Exception e) {
			LOGGER.error("Fail to digestKey : " + e.getMessage());
		}

		return key;
	}

	/**
	 * <pre>
	 * manager에 node를 등록한다.
	 *
	 * NodeAgentServer 시작시 입력되는 argument를 이용해서 manager의 register rest api를 호출하여 register를 진행한다.
	 * </pre>
	 *
	 * @param param
	 *            regist parameter
	 *
	 * @return regist 성공시 true, 실패시 false
	 */
	public static boolean registToManager(String[] param, int agentPort) {
		// Reads the fixed layout produced by parseRegistInfo; slot 4 is the retry timeout and slot
		// 5 the master node name.
		String managerInfo = param[0];
		String nodeGroupNm = param[1];
		String nodeNm = param[2];
		String clusterNm = param[3];
		String retryTimeout = param[4];
		String masterNodeNm = param[5];
		String license = param[6]; // license
		String registLevel = param[7]; // registLevel
		String registOption = param[8]; // registOption
		String serverNm = param[9]; // serverNm

		String startServer = param[10]; // start server
		String addressType = param[11]; 


		boolean existSlaveManagerInfo = false;

		// Manager info is split the same way as in unregistFromManager: primary first, optional
		// fallback after a comma.
		String[] managerInfoArray = managerInfo.split(",");

		String masterManagerInfo = managerInfoArray[0];
		String params[] = masterManagerInfo.split(":");
		String managerIP = null;
		String managerPort = null;
		if (params.length >= 2) {
			managerIP = params[0];
			managerPort = params[1];
		}
		String slaveManagerInfo = null;
		String slaveManagerIP = null;
		String slaveManagerPort = null;
		if (managerInfoArray.length >= 2) {
			slaveManagerInfo = managerInfoArray[1];
			String params2[] = slaveManagerInfo.split(":");
			if (params2.length >= 2) {
				slaveManagerIP = params2[0];
				slaveManagerPort = params2[1];
				existSlaveManagerInfo = true;
			}
		}

		// Digesting the primary entry before anything else lets a bad entry fail before any
		// network call.
		String key = digestKey(masterManagerInfo);
		try {
			if (key == null) {
				return false;
			}

			// Maps the agent type to the node type sent to the manager: lena-cloud becomes All,
			// lena-web becomes Web and anything else Application.
			String nodeType = ArgoServerUtil.getAgentType();
			if (nodeType.equals("lena-cloud")) {
				nodeType = "All";
			} else if (nodeType.equals("lena-web")) {
				nodeType = "Web";
			} else {
				nodeType = "Application";
			}

			// Registration POSTs to the collection path, while unregistration targets
			// /rest/nodes/{nodeId}.
			String apiURL = "http://" + managerIP + ":" + managerPort + MANAGER_CONTEXT_PATH + "/rest/nodes?key="
					+ URLEncoder.encode(key, "UTF-8");

			// Every optional field ends with a comma and nodeType always comes last, so the object
			// stays valid whichever optional fields are null and skipped.
			String postParams = "" + "{" + "\"nodeIp\": \"" + Environment.getHostAddress() + "\","
					+ "\"nodePort\": " + agentPort + "," + "\"nodeHost\": \"" + Environment.getHostName() + "\","
					+ "\"managerIp\": \"" + managerIP + "\","
					+ (nodeGroupNm == null ? "" : "\"nodeGroupName\": \"" + nodeGroupNm + "\",")
					+ (nodeNm == null ? "" : "\"nodeName\": \"" + nodeNm + "\",")
					+ (clusterNm == null ? "" : "\"clusterName\": \"" + clusterNm + "\",")
					+ (masterNodeNm == null ? "" : "\"masterNodeName\": \"" + masterNodeNm + "\",")
					+ (license == null ? "" : "\"license\": \"" + license + "\",")
					+ (registLevel == null ? "" : "\"registLevel\": \"" + registLevel + "\",")
					+ (registOption == null ? "" : "\"registOption\": \"" + registOption + "\",")
					+ (serverNm == null ? "" : "\"serverNm\": \"" + serverNm + "\",")
					+ (startServer == null ? "" : "\"startServer\": \"" + startServer + "\",")
					+ (addressType == null ? "" : "\"addressType\": \"" + addressType + "\",")
					+ "\"nodeType\": \"" + nodeType + "\"" + "}";

			// Registration defaults are a 10000 ms interval and a 60000 ms window, long enough for
			// a manager that is still starting.
			long regRetryInterval = Long
					.parseLong(Environment.getProperty("openApi.reg.retryInterval", "10000"));
			long regRetryTimeout = Long.parseLong(retryTimeout == null
					? Environment.getProperty("openApi.reg.retryTimeout", "60000") : retryTimeout);
			HttpResponse response = null;

			// The fallback URL carries its own key; with no fallback only the primary is retried.
			if (existSlaveManagerInfo) {
				String slaveKey = digestKey(slaveManagerInfo);
				String slaveApiURL = "http://" + slaveManagerIP + ":" + slaveManagerPort + MANAGER_CONTEXT_PATH
						+ "/rest/nodes?key=" + URLEncoder.encode(slaveKey, "UTF-8");

				response = callManagerOpenApi(apiURL, slaveApiURL, postParams, "POST", regRetryInterval,
						regRetryTimeout);
			} else {
				response = callManagerOpenApi(apiURL, postParams, "POST", regRetryInterval, regRetryTimeout);
			}

			// Only a 200 with a JSON object of string values counts as success; a body that does
			// not parse lands in the catch and returns false.
			if (response.getResponseCode() == 200) {
				ObjectMapper objectMapper = new ObjectMapper();
				Map<String, String> responseMap = objectMapper.readValue(response.getContents(),
						new TypeReference<Map<String, String>>() {
						});

				LOGGER.info("");
				LOGGER.info("==== Node Regist Result ===============================");
				List<String> keyList = new ArrayList<>(responseMap.keySet());
				Collections.sort(keyList);
				for (String resKey : keyList) {
					LOGGER.info(resKey + " : " + responseMap.get(resKey));
				}
				LOGGER.info("=======================================================");

				// The only path that returns true; startNodeAgentServer ignores the result and
				// keeps serving either way.
				return true; // regist success!!!
			} else {
				LOGGER.info("");
				LOGGER.error("==== Fail to regist node, ResponseCode : "
						+ (response.getResponseCode() == -1 ? "N/A" : response.getResponseCode()) + " ========");
				LOGGER.error(response.getContents());
				LOGGER.error("======================================================");
			}
		} catch (Exception e) {
			LOGGER.error("Fail to regist node : " + e.getMessage(), e);
		}

		// Reached after a non-200 reply or any exception.
		return false;
	}

	/**
	 * <pre>
	 * 현재 서버의 상태에 대한 정보를 주기적으로 Manager Open API를 통하여 Manager로 전송한다.
	 * </pre>
	 */
	public static void startTimer() {
		// advertiser.interval is read in milliseconds, e.g. the written default 2000 sends status
		// every two seconds.
		long period = Integer.parseInt(Environment.getProperty("advertiser.interval", "2000"));

		// When the key is missing the default is false, but setConfiguration writes true into new
		// files.
		if ("true".equals(Environment.getProperty("advertiser.enable", "false"))) {
			// The executor manager is created once and reused, so a later call keeps the period it
			// was built with.
			if (scheduledExecutorManager == null) {
				scheduledExecutorManager = new ScheduledExecutorManager(period);
			}

			scheduledExecutorManager.start();
		}
	}

	/**
	 * Agent Server를 구동하기전 Before Trigger를 호출한다.
	 */
	private static void initializeBeforeStart() {
		/** Before 트리거 핸들러들을 로딩한다.*/
		RequestHandlerProxy.load("argo.node.agent.server.handler");
		/** ProcessStatus 최초 업데이트*/
		ProcessStatusManager.start();
		/** Timer 구동*/
		startTimer();
	}

	/**
	 * <pre>
	 * Agent Argument 유효성 체크한다.
	 * </pre>
	 *
	 * @param args
	 *            startup parameter
	 */
	private static void validateArguments(String[] args) {
		// Exits with status 1 for no arguments or any first argument other than the four listed;
		// later arguments are not checked here.
		if (args.length == 0 || (!"-start".equals(args[0]) && !"-stop".equals(args[0]) && !"-config".equals(args[0])
				&& !"-unReg".equals(args[0]))) {
			System.out.print("Invalid arguments. ");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}
	}

	/**
	 * <pre>
	 * Agent를 멈춘다.
	 *
	 * Windows 서비스 모드에서는 EventLoopGroup을 종료하고,
	 * 그 외에는 Agent에서 pid를 조회하여 sigar의 kill 기능으로 SIGTERM을 보낸다.
	 * </pre>
	 *
	 * @param port
	 *            agent port
	 */
	private static void stopNodeAgentServer(int port) {
		Sigar sigar = null;

		MessageMap result = new MessageMap();
		try {
			// In Windows service mode the groups of this JVM are shut down, which only has effect
			// if this process started the server.
			if (Environment.isWindows() && WindowUtil.isServiceMode(System.getProperty("lena.home"))) {
				if (bossGroup != null)
					bossGroup.shutdownGracefully();
				if (workerGroup != null)
					workerGroup.shutdownGracefully();
				System.out.println("LENA Agent is stopped normally.");
			} else {
				// Otherwise the running agent is asked for its own pid over localhost on the
				// configured port, so a stop with a different port than the running agent's
				// reports it as not started.
				result = NodeAgentManager.agentCall(LOCALHOST, port, "/agent/pid", new MessageMap());
				long pid = result.getLong("pid");

				sigar = new Sigar();
				// SIGTERM lets the target JVM run its shutdown hooks; Sigar sends the signal on
				// every platform it supports.
				sigar.kill(pid, "SIGTERM");
				System.out.println("LENA Agent is stopped normally.");
			}
		} catch (Exception e) {
			// A connection refusal wrapped as the cause means no agent is listening on that port,
			// which is reported as not started rather than as an error.
			if (e.getCause() != null && e.getCause() instanceof ConnectException) {
				System.out.println("LENA Agent is Not Started.");
				return;
			} else {
				System.out.println("Error While Stopping LENA Agent. Please Check log file");
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				System.err.println(errors.toString());
				return;
			}
		} finally {
			// Sigar holds native resources, so it is closed whichever branch ran.
			if (sigar != null) {
				sigar.close();
			}
		}
	}

	/**
	 * <pre>
	 * Agent를 시작한다.
	 *
	 * Socket Connect를 생성하여 Agent Server를 실행시킨다.
	 * </pre>
	 *
	 * @param port
	 *            agent port
	 * @param registInfo
	 *            manager regist parameter
	 *
	 * @throws InterruptedException
	 *             exception occurrence
	 */
	private static void startNodeAgentServer(int port, String[] registInfo) throws InterruptedException {
		// Groups are created only if absent, so a repeated start in one JVM reuses them.
		if (bossGroup == null)
			bossGroup = new NioEventLoopGroup(1);
		if (workerGroup == null)
			workerGroup = new NioEventLoopGroup(Integer.parseInt(Environment.getProperty("agent.server.worker", "32")),
					new DefaultThreadFactory("WorkerThread"));

		try {
			ServerBootstrap serverBootStrap = new ServerBootstrap();
			serverBootStrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
					.handler(new LoggingHandler(LogLevel.INFO)).childHandler(new NodeAgentServerInitializer());

			// bind returns at once; the result is checked only by cf.sync() below.
			ChannelFuture cf = serverBootStrap.bind(port);


			// Registration runs while the bind completes and can block for the full retry window,
			// so a port already in use is reported only after the manager call and its retries
			// finish.
			if (registInfo != null)
				registToManager(registInfo, port);

			// Wait until the server socket is closed.

			cf.sync().channel().closeFuture().sync();

		} catch (Exception e) {

			// cf.sync() rethrows the bind failure, so an occupied port arrives here as
			// BindException.
			if (e instanceof BindException) {
				System.out.println("Error while starting LENA Agent. Address already in use.");
			} else {
				System.out.println("Error while starting LENA Agent. Please check log file.");
			}

			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			System.err.println(errors.toString());

			// System.exit does not return, so the finally block only runs after the server channel
			// closes normally.
			System.exit(1);
		} finally {
			// Releases both groups after the server channel closes; they are not null here because
			// they were created above.
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}

	/**
	 * <pre>
	 * 경로의 역슬래시('\')를 슬래시('/')로 대체한다.
	 *
	 * Windows에서 구동하는 경우 교정된 경로가 /로 시작하면 앞의 /를 제거한다.
	 * </pre>
	 *
	 * @param path
	 *            설정된 경로
	 *
	 * @return 교정된 경로
	 */
	private static String replacePathToUse(String path) {
		// Backslashes become slashes first, then one pass folds doubled slashes, e.g.
		// C:\lena\\logs becomes C:/lena//logs and then C:/lena/logs.
		String pathToUse = path.replace("\\", "/").replace("//", "/");

		// Removes the leading slash of URL-style Windows paths such as /C:/lena.
		if (Environment.isWindows() && pathToUse.startsWith("/")) {
			pathToUse = pathToUse.substring(1);
		}

		return pathToUse;
	}

	/**
	 * Splits a URL's query string on & for trace logging, e.g. ...?key=K&force=N gives key=K and
	 * force=N; no ? or a trailing ? gives an empty array.
	 */
	private static String[] parseGetParam(String url) {
		int idx = url.indexOf('?');

		if (idx < 0 || idx == (url.length() - 1)) {
			return new String[] {};
		} else {
			String getParam = url.substring(url.indexOf('?') + 1);
			return getParam.split("&");
		}
	}

	/**
	 * Immutable in practice though it has setters: carries the status code and the full body text
	 * from one manager call.
	 */
	public static class HttpResponse {

		public HttpResponse(int responseCode, String contents) {
			this.responseCode = responseCode;
			this.contents = contents;
		}

		/**
		 * The -1 and empty defaults are overwritten by the constructor, since field initializers
		 * run before its body; callers still print N/A for -1.
		 */
		private int responseCode = -1;
		private String contents = "";

		public int getResponseCode() {
			return responseCode;
		}

		public void setResponseCode(int responseCode) {
			this.responseCode = responseCode;
		}

		public String getContents() {
			return contents;
		}

		public void setContents(String contents) {
			this.contents = contents;
		}
	}
}
