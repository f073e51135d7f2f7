/*
 * Opens JMX connectors to local processes through SystemUtil. A server id is resolved to a pid
 * through the process status pool, and a zodiac process is found by its "-Dzodiac.name=" value;
 * either lookup returns null when no usable pid is found.
 */
package argo.node.agent.server.jmx;

import argo.agent.common.util.SystemUtil;
import argo.node.agent.server.status.ProcessStatus;
import argo.node.agent.server.status.ProcessStatusManager;
import argo.node.agent.server.status.Status;

import javax.management.remote.JMXConnector;

public class JMXConnection {
	
	public static JMXConnector getConnection(String serverId) {
		return getConnection(serverId, 2000);
	}

	/**
	 * A connector is made only when the server's status is NORMAL_RUNNING or ABNORMAL_RUNNING. An
	 * id the pool does not know gets an UNDEFINED placeholder, so the result is null.
	 */
	public static JMXConnector getConnection(String serverId, long timeout) {
		ProcessStatus processStatus = ProcessStatusManager.getProcessStatus(serverId);
		if (processStatus.getStatus() == Status.NORMAL_RUNNING || processStatus.getStatus() == Status.ABNORMAL_RUNNING) {
			return SystemUtil.getJMXConnector(processStatus.getPid(), timeout);
		}
		return null;
	}

	public static JMXConnector getZodiacConnection(String zodiacName) {
		long pid = SystemUtil.getProcessID("-Dzodiac.name=" + zodiacName);
		if (pid < 0) {
			return null;
		}
		return SystemUtil.getJMXConnector(pid);
	}

}
