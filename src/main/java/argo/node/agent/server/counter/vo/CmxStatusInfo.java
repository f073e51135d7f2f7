package argo.node.agent.server.counter.vo;

import java.util.List;

/**
 * The web server's status (GET /cmx-status?cmd=monitor&amp;format=json), read by Gson: each field
 * name is a JSON key. Times are in milliseconds, the CPU usages are CPU seconds used so far.
 */
public class CmxStatusInfo {
	private long restartTime;
	private long currentTime;
	private double systemCpuUsage;
	private double userCpuUsage;
	private int activeThreads;
	private int maxThreads;
	private List<ProcessInfo> processInfos;
	private List<WasInfo> wasInfos;

	public long getRestartTime() {
		return restartTime;
	}

	public long getCurrentTime() {
		return currentTime;
	}

	public double getSystemCpuUsage() {
		return systemCpuUsage;
	}

	public double getUserCpuUsage() {
		return userCpuUsage;
	}

	public int getActiveThreads() {
		return activeThreads;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public List<ProcessInfo> getProcessInfos() {
		return processInfos;
	}

	public List<WasInfo> getWasInfos() {
		return wasInfos;
	}
}
