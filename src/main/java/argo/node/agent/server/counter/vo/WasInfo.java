package argo.node.agent.server.counter.vo;

/**
 * One application server the web server forwards to, an element of CmxStatusInfo's "wasInfos".
 */
public class WasInfo {
	private String jvmRoute;
	private int maxConnections;
	private int activeConnections;

	public String getJvmRoute() {
		return jvmRoute;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public int getActiveConnections() {
		return activeConnections;
	}
}
