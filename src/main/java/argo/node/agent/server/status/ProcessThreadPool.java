package argo.node.agent.server.status;

import argo.node.agent.server.common.NamedDaemonThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProcessThreadPool {
	
	/**
	 * A cached pool has no thread limit and reclaims idle threads after 60 seconds. It is a single
	 * instance shared by every ProcessStatusPool.
	 */
	private static final ExecutorService validatorExecutorService = Executors.newCachedThreadPool(new NamedDaemonThreadFactory("validator"));
	
	public static ExecutorService getValidatorThreadPool() {
		return validatorExecutorService;
	}
}
