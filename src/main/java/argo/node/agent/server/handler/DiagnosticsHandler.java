/*
 * Handles diagnostics requests for a server named by the serverName parameter. One handler writes
 * advertiser settings into that server's conf file. Others push service, peak and DB-connection
 * limits, or a clear command, to the ArgoDiagnosticsConf MBean over JMX, and one probes for a
 * hang. Each JMX handler opens its own connector, closes it in finally, and reports "success" or
 * "fail" under the result key. Exceptions inside the try are caught rather than thrown to the
 * caller. The hang probe runs a JMX connect on a single-thread executor and counts a timeout or a
 * VirtualMachineError as a hang.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.message.MessageMap;
import argo.common.util.FileUtil;
import argo.node.agent.server.jmx.JMXConnection;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.tie.util.ConfigureUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagnosticsHandler {
	private static final Logger logger = LoggerFactory.getLogger(DiagnosticsHandler.class);

	/**
	 * Merges nine request values into the existing advertiser.conf text, so keys absent from
	 * newConfigMap keep their current lines.
	 */
	@RequestHandler("/monitoring/diagnostics/setAllDiagnosticsConf")
	public MessageMap setAllDiagnosticsConf(MessageMap param) throws IOException {
		MessageMap result = new MessageMap();

		// 파라미터 얻기
		String id = param.getString("serverName");

		int blockBulkDataCount = param.getInt("blockBulkDataCount");
		String exceptionalUri = param.getString("exceptionalUri");
		int fakePagePoolLimit = param.getInt("fakePagePoolLimit");
		String fakePageUrl = param.getString("fakePageUrl");

		String targetUri = param.getString("targetUri");
		String serviceControlUrl = param.getString("serviceControlUrl");
		int elapsedTimeLimit = param.getInt("elapsedTimeLimit");

		String pTargetUri = param.getString("pTargetUri");
		String peakControlUrl = param.getString("peakControlUrl");

		try {
			// conf 파일로 저장
			String catalinaHome = ArgoServerUtil.getArgoServer(id).getPath();

			// The file path is built from the server's path, e.g. a path of /opt/srv gives
			// /opt/srv/conf/advertiser.conf.
			String confFile = FileUtil.makeFilePath(catalinaHome, "conf/advertiser.conf");
			// The old text is read here, before the lock is taken, and is then handed to
			// replaceConfigureString.
			String oldConfigStr = FileUtil.loadText(confFile);

			// 새 설정 정의
			Map<String, Object> newConfigMap = new HashMap<String, Object>();
			newConfigMap.put("advertiser.block.bulk.data.count", blockBulkDataCount);
			newConfigMap.put("advertiser.block.bulk.data.exceptional.uri", exceptionalUri);
			newConfigMap.put("advertiser.fake.page.pool.limit", fakePagePoolLimit);
			newConfigMap.put("advertiser.fake.page.return.url", fakePageUrl);
			
			newConfigMap.put("advertiser.service.control.target.uri", targetUri);
			newConfigMap.put("advertiser.service.control.elapsed.time.limit", elapsedTimeLimit);
			newConfigMap.put("advertiser.service.control.return.url", serviceControlUrl);
			
			newConfigMap.put("advertiser.peak.control.target.url", pTargetUri);
			newConfigMap.put("advertiser.peak.control.return.url", peakControlUrl);
			
			// 새 설정 기록
			synchronized (this) {
				// Holding this handler's lock stops two calls from running replace-and-save at the
				// same time.
				String newStr = ConfigureUtil.replaceConfigureString(oldConfigStr, newConfigMap);
				// saveText's boolean decides the reported result, so a failed write returns "fail"
				// without an exception.
				if (FileUtil.saveText(confFile, newStr)) {
					result.putString("result", "success");
				} else {
					result.putString("result", "fail");
				}
			}
		} catch (Exception e) {
			// Any exception, including a server lookup or file load failure, ends as "fail", and
			// only its message is logged.
			result.putString("result", "fail");
			logger.error(e.getMessage());
		}

		return result;
	}

	@RequestHandler("/monitoring/diagnostics/addServiceControl")
	public MessageMap addServiceControl(MessageMap param) throws IOException {
		MessageMap result = new MessageMap();

		JMXConnector connector = null;
		try {
			connector = JMXConnection.getConnection(ArgoServerUtil.getArgoServer(param.getString("serverName")).getId());

			MBeanServerConnection mbsc = connector.getMBeanServerConnection();
			// 진단 설정 MBean
			ObjectName mbeanName = new ObjectName("Argo:type=ArgoDiagnosticsConf");

			// Each key of serviceControlMap goes to the MBean with its int value, one invoke per
			// entry. For example, {"/a":3,"/b":5} gives setServiceControlMap("/a",3) and then
			// ("/b",5).
			MessageMap deniedServiceMap = param.getMessageMap("serviceControlMap");
			List<String> keyList = deniedServiceMap.keyList();

			for (int idx = 0; idx < keyList.size(); idx++) {
				Object[] mbParam = new Object[2];
				mbParam[0] = keyList.get(idx);
				mbParam[1] = deniedServiceMap.getInt(keyList.get(idx));

				mbsc.invoke(mbeanName, "setServiceControlMap", mbParam, null);
			}
			// Success is set only after every invoke returns. An exception partway through reports
			// "fail", but the entries already sent stay applied.
			result.putString("result", "success");
		} catch (Exception e) {
			result.putString("result", "fail");
			logger.error(e.getMessage());
		} finally {
			if (connector != null) {
				try {
					connector.close();
				} catch (IOException e) {
					logger.error(e.getMessage());
				}
			}
		}
		return result;
	}

	@RequestHandler("/monitoring/diagnostics/addPeakControl")
	public MessageMap addPeakControl(MessageMap param) throws IOException {
		MessageMap result = new MessageMap();

		JMXConnector connector = null;
		try {
			connector = JMXConnection.getConnection(ArgoServerUtil.getArgoServer(param.getString("serverName")).getId());

			MBeanServerConnection mbsc = connector.getMBeanServerConnection();
			// 진단 설정 MBean
			ObjectName mbeanName = new ObjectName("Argo:type=ArgoDiagnosticsConf");

			List<MessageMap> connectorList = param.getMessageMapList("connectorList");
			// Each connector entry becomes one setDiagnosticsRequestInfoMap call with protocol,
			// limit and releaseLimit in that order.
			for (int i = 0; i < connectorList.size(); i++) {
				Object[] mbParam = new Object[3];
				MessageMap connectorMap = connectorList.get(i);
				mbParam[0] = connectorMap.getString("protocol");
				mbParam[1] = connectorMap.getInt("limit");
				mbParam[2] = connectorMap.getInt("releaseLimit");

				mbsc.invoke(mbeanName, "setDiagnosticsRequestInfoMap", mbParam, null);
			}

			
			result.putString("result", "success");
		} catch (Exception e) {
			result.putString("result", "fail");
			logger.error(e.getMessage());
		} finally {
			if (connector != null) {
				try {
					connector.close();
				} catch (IOException e) {
					logger.error(e.getMessage());
				}
			}
		}
		return result;
	}

	@RequestHandler("/monitoring/diagnostics/clearAllAction")
	public MessageMap clearAllAction(MessageMap param) throws IOException {
		MessageMap result = new MessageMap();

		JMXConnector connector = null;
		try {
			connector = JMXConnection.getConnection(ArgoServerUtil.getArgoServer(param.getString("serverName")).getId());

			// A null connector skips the invoke here, and the method still falls through to
			// "success".
			if (connector != null) {
				MBeanServerConnection mbsc = connector.getMBeanServerConnection();
				// 진단 설정 MBean
				ObjectName mbeanName = new ObjectName("Argo:type=ArgoDiagnosticsConf");

				// clearAllAction takes no arguments, so both the params and signature arrays are
				// null.
				mbsc.invoke(mbeanName, "clearAllAction", null, null);
			}
			result.putString("result", "success");
		} catch (Exception e) {
			result.putString("result", "fail");
			logger.error(e.getMessage());
		} finally {
			if (connector != null) {
				try {
					connector.close();
				} catch (IOException e) {
					logger.error(e.getMessage());
				}
			}
		}
		return result;
	}

	@RequestHandler("/monitoring/diagnostics/addDbconnControl")
	public MessageMap addDbconnControl(MessageMap param) throws IOException {
		MessageMap result = new MessageMap();

		JMXConnector connector = null;
		// waitTime is read once and sent unchanged with every database in the list.
		int waitTime = param.getInt("waitTime");
		try {
			connector = JMXConnection.getConnection(ArgoServerUtil.getArgoServer(param.getString("serverName")).getId());
			MBeanServerConnection mbsc = connector.getMBeanServerConnection();
			List<MessageMap> controledDbConnList = param.getMessageMapList("controledDbConnList");
			for (int i = 0; i < controledDbConnList.size(); i++) {
				MessageMap controledDbConn = controledDbConnList.get(i);

				String dbName = controledDbConn.getString("dbName");
				// 진단 설정 MBean
				ObjectName mbeanName = new ObjectName("Argo:type=ArgoDiagnosticsConf");

				// The threshold comes from the top-level param, not the list entry, so every
				// database gets the same value.
				int dbconnControlThreshold = param.getInt("dbconnControlThreshold");
				Object[] mbParam = new Object[3];
				// Only the "name=" text is removed from the name, e.g. "name=jdbc/main" is sent as
				// "jdbc/main".
				mbParam[0] = dbName.replace("name=", "");
				mbParam[1] = dbconnControlThreshold;
				mbParam[2] = waitTime;

				mbsc.invoke(mbeanName, "setDbconnControlThreshold", mbParam, null);
			}
			result.putString("result", "success");
		} catch (Exception e) {
			result.putString("result", "fail");
			logger.error(e.getMessage());
		} finally {
			if (connector != null) {
				try {
					connector.close();
				} catch (IOException e) {
					logger.error(e.getMessage());
				}
			}
		}
		return result;
	}

	@RequestHandler("/monitoring/diagnostics/detectHang")
	public MessageMap detectHang(MessageMap param) {
		MessageMap result = new MessageMap();

		boolean isHang = false;
		String id = param.getString("serverName");
		// timeout is in milliseconds. It bounds the wait on the future and also sets the connector
		// timeout inside DiagnosticThread.
		long timeout = param.getLong("timeout");

		// A new executor is made for each request and shut down in finally.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<Boolean> future = executor.submit(new DiagnosticThread(id, timeout));
			// A normal return gives false, since DiagnosticThread only ever returns false once
			// connect succeeds.
			isHang = future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (Exception ex) {
			// 시간 초과나 VM 오류는 행(hang)으로 판단한다.
			if (ex instanceof TimeoutException) {
				// Other exceptions, such as a refused connection wrapped in ExecutionException,
				// leave isHang false.
				isHang = true;
			} else if (ex instanceof ExecutionException && ex.getCause() instanceof VirtualMachineError) {
				isHang = true;
			}
		} finally {
			// shutdown does not interrupt a task that is still running, so a timed-out connect
			// keeps its thread until it ends on its own.
			executor.shutdown();
		}
		result.putBoolean("result", isHang);

		return result;
	}

	/**
	 * Opens and closes one JMX connection to the server. A hang shows up only as a slow call or a
	 * thrown error, never through the return value.
	 */
	class DiagnosticThread implements Callable<Boolean> {
		private String id;
		private long timeout;

		public DiagnosticThread(String id, long timeout) {
			this.id = id;
			this.timeout = timeout;
		}

		@Override
		public Boolean call() throws Exception {
			boolean result = false;

			JMXConnector connector = null;
			try {
				// JMX 커넥션을 얻어온다.
				connector = JMXConnection.getConnection(ArgoServerUtil.getArgoServer(id).getId(), timeout + 1000L);
				// getConnection is given the timeout plus one second, e.g. 5000 ms becomes 6000.
				// This way the caller's 5000 ms future.get expires first.
				connector.connect();
			} catch (Exception e) {
				// The rethrown exception reaches detectHang wrapped in ExecutionException, where
				// only a VirtualMachineError cause counts as a hang.
				throw e;
			} finally {
				if (connector != null) {
					connector.close();
				}
			}

			// result is never changed, so every completed call returns false.
			return result;
		}
	}
}
