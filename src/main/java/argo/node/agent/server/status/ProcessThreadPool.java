package argo.node.agent.server.status;

import argo.node.agent.server.common.NamedDaemonThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProcessThreadPool {
	
	/**
	 * A cached pool has no thread limit and reclaims idle threads after 60 seconds. It is a single
	 * instance shared by every ProcessStatusPool, replaced by a new one once it has been shut down.
	 */
	private static ExecutorService validatorExecutorService = Executors.newCachedThreadPool(new NamedDaemonThreadFactory("validator"));
	
	public static synchronized ExecutorService getValidatorThreadPool() {
		if (validatorExecutorService.isShutdown()) {
			validatorExecutorService = Executors.newCachedThreadPool(new NamedDaemonThreadFactory("validator"));
		}
		return validatorExecutorService;
	}
}
