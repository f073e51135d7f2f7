package argo.node.agent.server.status;

/**
 * NORMAL_RUNNING and NORMAL_TERMINATED reset the recovery counters in ProcessStatus.setStatus.
 */
public enum Status {

	UNDEFINED, // 초기 상태
	
	NORMAL_RUNNING, // 정상적으로 Running
	
	ABNORMAL_RUNNING, // 비정상 종료 후 Running
	
	NORMAL_TERMINATED, // 정상적으로 Terminated

	ABNORMAL_TERMINATED // 비정상 종료

}
