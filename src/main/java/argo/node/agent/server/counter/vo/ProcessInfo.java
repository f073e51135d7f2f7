package argo.node.agent.server.counter.vo;

/**
 * One child process of the web server, an element of CmxStatusInfo's "processInfos".
 */
public class ProcessInfo {
	private long pid;

	public long getPid() {
		return pid;
	}
}
