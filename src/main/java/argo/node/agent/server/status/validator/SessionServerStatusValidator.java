/*
 * Marks a "lena-session" server NORMAL_RUNNING with its pid when a process carries
 * "-Dzodiac.name=<id>", taking the id from ArgoServerUtil for this status's id. Otherwise it sets
 * NORMAL_TERMINATED with pid -1. doRecovery does nothing.
 */
package argo.node.agent.server.status.validator;

import argo.agent.common.util.SystemUtil;
import argo.node.agent.server.status.ProcessStatus;
import argo.node.agent.server.status.Status;
import argo.node.agent.server.util.ArgoServerUtil;

public class SessionServerStatusValidator extends AbstractStatusValidator {

	@Override
	protected boolean supportValidate(ProcessStatus processStatus) {
		if ("lena-session".equals(processStatus.getType())) {
			return true;
		}
		return false;
	}

	@Override
	protected void doValidate(ProcessStatus processStatus) {
		String zodiacId = ArgoServerUtil.getArgoServer(processStatus.getId()).getId();
		long pid = SystemUtil.getProcessID("-Dzodiac.name=" + zodiacId);
		if (pid > 0) {
			processStatus.setStatus(Status.NORMAL_RUNNING);
			processStatus.setPid(pid);
		} else {
			processStatus.setStatus(Status.NORMAL_TERMINATED);
			processStatus.setPid(-1);
		}
	}

	@Override
	protected void doRecovery(ProcessStatus processStatus) {
	}
}
