/*
 * Decides whether a "lena-se" or "lena-ee" server is running and restarts it after a failure. On
 * Windows the pid comes from a process lookup by the "-Dcatalina.home=<path>" argument. Elsewhere
 * it comes from the pid file and counts if the executable details of that pid can be read and, on
 * AIX only, its working directory contains the server path. With the abnormal check enabled, a JMX
 * connection to the pid must finish within the timeout. doRecovery issues a single restart under
 * count and interval limits.
 */
package argo.node.agent.server.status.validator;

import argo.agent.common.env.Environment;
import argo.agent.common.executor.CommandExecutor;
import argo.agent.common.util.SystemUtil;
import argo.node.agent.server.status.ProcessStatus;
import argo.node.agent.server.status.ProcessStatusLogger;
import argo.node.agent.server.status.ProcessThreadPool;
import argo.node.agent.server.status.Status;
import argo.node.agent.server.util.FileUtil;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.remote.JMXConnector;

import org.hyperic.sigar.ProcExe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArgoServerStatusValidator extends AbstractStatusValidator {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ArgoServerStatusValidator.class);

	private static final long RECOVERY_INTERVAL = Long.parseLong(Environment
			.getProperty("was.recovery.interval", "5000"));

	private static final long TIMEOUT_CONDITION = Long.parseLong(Environment
			.getProperty("was.timeout.condition", "10000"));

	private static final int RECOVERY_COUNT = Integer.parseInt(Environment
			.getProperty("was.recovery.count", "5"));
	
	/**
	 * Defaults to false here, so the JMX check is skipped unless status.running.abnormal is set to
	 * true.
	 */
	private static final boolean CHECK_ABNORMAL_RUNNING = Boolean.parseBoolean(Environment
			.getProperty("status.running.abnormal", "false"));

	/**
	 * Read once at class load from os.name; the working-directory match applies only when this is
	 * true.
	 */
	private static boolean IS_AIX = System.getProperty("os.name").toLowerCase().contains("aix");
	
	@Override
	protected boolean supportValidate(ProcessStatus processStatus) {
		if ("lena-se".equals(processStatus.getType())
				|| "lena-ee".equals(processStatus.getType())) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike the Apache validator, a missing pid file gives NORMAL_TERMINATED with no fallback
	 * lookup, while a pid file naming no readable process gives ABNORMAL_TERMINATED.
	 */
	@Override
	protected void doValidate(ProcessStatus processStatus) {
		if (Environment.isWindows()) {

			long pid = SystemUtil
					.getProcessID("-Dcatalina.home=" + processStatus.getPath());

			if (pid>0) {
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

				ProcExe procExe = SystemUtil.getProcessExe(pid);
				LOGGER.debug("PID : " + pid + " : " + pidFilePath);
				// On AIX, a server path of /app/server1 matches a cwd of /app/server1/bin, because
				// contains is a substring test.
				if ((procExe != null)
						&& (!IS_AIX || procExe.getCwd().contains(
								processStatus.getPath()))) {
					LOGGER.debug("PID EXE(" + pid + ") :"
							+ procExe.toString());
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

	/**
	 * Runs only when the previous status was NORMAL_RUNNING and the current one is
	 * ABNORMAL_RUNNING or ABNORMAL_TERMINATED. There must also have been fewer than RECOVERY_COUNT
	 * attempts, and either no attempt yet or more than RECOVERY_INTERVAL ms since the last one.
	 */
	@Override
	protected void doRecovery(ProcessStatus processStatus) {
		if (processStatus.getPreviousStatus() == Status.NORMAL_RUNNING) {
			if (processStatus.getStatus() == Status.ABNORMAL_RUNNING
					|| processStatus.getStatus() == Status.ABNORMAL_TERMINATED) {
				long lastRun = processStatus.getRecoveryLastRun();
				long currentTimeMillis = System.currentTimeMillis();
				int recoveryCount = processStatus.getRecoveryCount();
				if (recoveryCount < RECOVERY_COUNT) {
					if (lastRun == 0 || 
							(currentTimeMillis - lastRun > RECOVERY_INTERVAL)) {
						// Recorded before the restart, so the attempt counts even if the command
						// fails.
						processStatus.setRecoveryCount(recoveryCount + 1);
						processStatus.setRecoveryLastRun(currentTimeMillis);
						CommandExecutor commandExecutor = new CommandExecutor(
								processStatus.getPath());

						commandExecutor.execute("/restart",
								null, null, false);

						ProcessStatusLogger.logRecovery(processStatus);
					}
				}
			}
		}
	}

	/**
	 * A timeout sets ABNORMAL_RUNNING. An ExecutionException does so only when its cause is a
	 * VirtualMachineError such as OutOfMemoryError, so a refused JMX connection leaves the server
	 * NORMAL_RUNNING. The pid is also set to -1 when abnormal and restored when normal.
	 */
	private void testAbnormalRunning(ProcessStatus processStatus, long pid) {

		if (CHECK_ABNORMAL_RUNNING) {
			boolean abnormal = false;
	
			ExecutorService executor = ProcessThreadPool.getValidatorThreadPool();
	
			try {
				Future<Boolean> future = executor.submit(new AbnormalTestThread(pid, TIMEOUT_CONDITION));
				abnormal = future.get(TIMEOUT_CONDITION,
						TimeUnit.MILLISECONDS);
			} catch (Exception ex) {
				if (ex instanceof TimeoutException) {
					abnormal = true;
				} else if (ex instanceof ExecutionException) {
					// only a JVM-level failure of the check counts as abnormal
					if (ex.getCause() instanceof VirtualMachineError)
						abnormal = true;
				}
			} finally {
				if (abnormal) {
					processStatus.setStatus(Status.ABNORMAL_RUNNING);
					processStatus.setPid(-1);
				} else {
					processStatus.setStatus(Status.NORMAL_RUNNING);
					processStatus.setPid(pid);
				}
			}
		}

	}

	/**
	 * Connects over JMX to the pid and closes the connector whether or not the connection worked.
	 * A failure is rethrown, so the Future reports it as an ExecutionException.
	 */
	class AbnormalTestThread implements Callable<Boolean> {
		private long pid;
		private long timeoutMillis;

		public AbnormalTestThread(long pid, long timeoutMillis) {
			this.pid = pid;
			this.timeoutMillis = timeoutMillis;
		}

		public Boolean call() throws Exception {
			boolean abnormal = false;
			JMXConnector connector = null;
			try {
				// The connector receives timeoutMillis + 1000, e.g. 11000 for the default 10000
				// that testAbnormalRunning waits.
				connector = SystemUtil.getJMXConnector(pid, timeoutMillis + 1000L);
				connector.connect();
			} catch (Exception e) {
				throw e;
			} finally {
				if (connector != null) {
					connector.close();
				}
			}

			return abnormal;
		}
	}
}
