/*
 * Static entry point to one shared ProcessStatusPool, created at class load. start and stop turn
 * that pool's periodic validation on and off.
 */
package argo.node.agent.server.status;

public class ProcessStatusManager {

	private static ProcessStatusPool processStatusPool = new ProcessStatusPool();

	public static void start() {
		if (processStatusPool != null) {
			processStatusPool.start();
		}
	}

	public static void stop() {
		if (processStatusPool != null) {
			processStatusPool.destroy();
		}
	}

	/**
	 * Never returns null. An id the pool lacks gets a fresh UNDEFINED placeholder with pid -1, and
	 * that placeholder is not stored.
	 */
	public static ProcessStatus getProcessStatus(String id) {
		ProcessStatus processStatus = processStatusPool.getProcessStatus(id);
		if (processStatus == null) {
			processStatus = new ProcessStatus(id, "", "", "",false);
		}
		return processStatus;
	}
}
