/*
 * Checks a "vela" process and restarts it only when its linked Apache process allows it. Detection
 * follows the Apache validator, except that outside Windows any live process named by the pid file
 * is accepted and there is no fallback lookup. testAbnormalRunning runs for every detected
 * process, not behind a property. doRecovery proceeds only when the linked Apache status is
 * NORMAL_RUNNING, its pid file exists and its environment info enables vela. It then runs
 * stop-vela and start-vela within count and interval limits.
 */
package argo.node.agent.server.status.validator;

import argo.agent.common.env.Environment;
import argo.agent.common.executor.CommandExecutor;
import argo.agent.common.util.SystemUtil;
import argo.node.agent.server.common.vo.EnvInfo;
import argo.node.agent.server.status.ProcessStatus;
import argo.node.agent.server.status.ProcessStatusLogger;
import argo.node.agent.server.status.ProcessStatusManager;
import argo.node.agent.server.status.ProcessThreadPool;
import argo.node.agent.server.status.Status;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.FileUtil;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.hyperic.sigar.ProcState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelaServerStatusValidator extends AbstractStatusValidator {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(VelaServerStatusValidator.class);

	private static final long RECOVERY_INTERVAL = Long.parseLong(Environment
			.getProperty("vela.recovery.interval", "5000"));

	private static final long TIMEOUT_CONDITION = Long.parseLong(Environment
			.getProperty("vela.timeout.condition", "10000"));

	private static final int RECOVERY_COUNT = Integer.parseInt(Environment
			.getProperty("vela.recovery.count", "5"));
	
	@Override
	protected boolean supportValidate(ProcessStatus processStatus) {
		if ("vela".equals(processStatus.getType())) {
			return true;
		}
		return false;
	}

	/**
	 * A pid file whose pid has no process state gives ABNORMAL_TERMINATED, and no pid file gives
	 * NORMAL_TERMINATED; a pid of -1 marks no process.
	 */
	@Override
	protected void doValidate(final ProcessStatus processStatus) {
		if (Environment.isWindows()) {
			long pid = SystemUtil.getProcessID(processStatus.getPath(), true);

			if (pid > 0) {
				if (processStatus.getStatus() != Status.ABNORMAL_RUNNING) {
					processStatus.setStatus(Status.NORMAL_RUNNING);
				}
				processStatus.setPid(pid);
				testAbnormalRunning(processStatus, pid);
			} else {
				processStatus.setStatus(Status.NORMAL_TERMINATED);
				processStatus.setPid(-1);
			}

		} else {
			String pidFilePath = processStatus.getPidFilePath();

			File file = new File(pidFilePath);
			if (file.exists() == true) {
				long pid = Long.valueOf(
						new String(FileUtil.readAll(file)).trim()).longValue();

				// Any process state is enough here, because the process name is not compared.
				ProcState procState = SystemUtil.getProcessState(pid);
				LOGGER.debug("PID : " + pid + " : " + pidFilePath);

				if (procState != null) {
					LOGGER.debug("PID STATE(" + pid + ") :"
							+ procState.toString());
					if (processStatus.getStatus() != Status.ABNORMAL_RUNNING) {
						processStatus.setStatus(Status.NORMAL_RUNNING);
					}
					processStatus.setPid(pid);

					testAbnormalRunning(processStatus, pid);

				} else {
					processStatus.setStatus(Status.ABNORMAL_TERMINATED);
					processStatus.setPid(-1);
				}
			} else {
				processStatus.setStatus(Status.NORMAL_TERMINATED);
				processStatus.setPid(-1);
			}
		}
	}

	@Override
	protected void doRecovery(ProcessStatus processStatus) {
		// The vela status is tied to the Apache status named by its link id, and recovery waits
		// until that one is NORMAL_RUNNING.
		ProcessStatus apacheProcessStatus = ProcessStatusManager
				.getProcessStatus(processStatus.getLinkId());
		if (apacheProcessStatus.getStatus() != Status.NORMAL_RUNNING) {
			return;
		}

		if (processStatus.getPreviousStatus() != Status.NORMAL_RUNNING) {
			return;
		}

		if ((processStatus.getStatus() == Status.ABNORMAL_RUNNING)
				|| (processStatus.getStatus() == Status.ABNORMAL_TERMINATED)) {
			boolean enabled = false;
			String id = apacheProcessStatus.getId();
			String path = apacheProcessStatus.getPath();
			String pidFilePath = apacheProcessStatus.getPidFilePath();
			File file = new File(pidFilePath);
			// Without the Apache pid file, vela is not restarted even when the Apache status reads
			// NORMAL_RUNNING.
			if (file.exists() == false) {
				return;
			}
			EnvInfo envInfo = ArgoServerUtil.getEnvInfo(id, path);
			String velaEnabled = envInfo.getVelaEnabled();
			// parseBoolean gives false for null or any text other than "true" in any letter case,
			// and the finally block then returns without recovering.
			try {
				enabled = Boolean.parseBoolean(velaEnabled);
			} catch (Exception ex) {
			} finally {
				if (enabled == false) {
					return;
				}
			}
			long lastRun = processStatus.getRecoveryLastRun();
			long currentTimeMillis = System.currentTimeMillis();
			int recoveryCount = processStatus.getRecoveryCount();
			// With the defaults, up to 5 attempts run at least 5000 ms apart. Count and time are
			// recorded before the commands, so a failed command still uses an attempt.
			if (recoveryCount < RECOVERY_COUNT) {
				if ((lastRun == 0)
						|| (currentTimeMillis - lastRun > RECOVERY_INTERVAL)) {
					processStatus.setRecoveryCount(recoveryCount + 1);
					processStatus.setRecoveryLastRun(currentTimeMillis);
					CommandExecutor commandExecutor = new CommandExecutor(
							processStatus.getPath());

					commandExecutor
							.execute("/vela/bin/stop-vela", null, null, true);

					// Start runs after stop whatever stop's outcome was.
					commandExecutor.execute("/vela/bin/start-vela", null, null,
							false);

					ProcessStatusLogger.logRecovery(processStatus);
				}
			}
		}
	}

	/**
	 * Waits at most TIMEOUT_CONDITION ms for the check on the shared validator pool; an
	 * interruption or a null result leaves abnormal false. The finally block sets NORMAL_RUNNING
	 * or ABNORMAL_RUNNING, overwriting any ABNORMAL_RUNNING that doValidate kept.
	 */
	private void testAbnormalRunning(ProcessStatus processStatus, long pid) {
		boolean abnormal = false;

		ExecutorService executor = ProcessThreadPool
				.getValidatorThreadPool();

		try {
			Future<Boolean> future = executor.submit(new AbnormalTestThread(
					pid));
			abnormal = future.get(TIMEOUT_CONDITION, TimeUnit.MILLISECONDS)
					.booleanValue();
		} catch (Exception ex) {
			// a check that times out or fails counts as abnormal running
			if (ex instanceof TimeoutException) {
				abnormal = true;
			} else if (ex instanceof ExecutionException) {
				abnormal = true;
			}
		} finally {
			if (abnormal) {
				processStatus.setStatus(Status.ABNORMAL_RUNNING);
			} else {
				processStatus.setStatus(Status.NORMAL_RUNNING);
			}
		}

	}

	/**
	 * Callable submitted to the validator pool; the Boolean it returns is the abnormal flag, and
	 * false keeps the process NORMAL_RUNNING.
	 */
	class AbnormalTestThread implements Callable<Boolean> {
		private long pid;

		public AbnormalTestThread(long pid) {
			this.pid = pid;
		}

		public Boolean call() throws Exception {
			boolean abnormal = false;

			return Boolean.valueOf(abnormal);
		}
	}
}
