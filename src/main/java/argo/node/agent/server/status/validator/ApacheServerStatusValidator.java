/*
 * Decides whether an httpd instance of type "lena-web" or "apache" is running, and restarts it
 * when it fails after running normally. On Windows the pid comes from a process lookup by install
 * path. Elsewhere it comes from the pid file, falling back to a lookup by the httpd.conf path, and
 * a pid counts only if its process name is "httpd". A found process then goes to
 * testAbnormalRunning, and doRecovery compares the result with the previous status to decide on a
 * stop and start. The limits come from Environment properties read once at class load.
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

import org.hyperic.sigar.ProcState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheServerStatusValidator extends AbstractStatusValidator {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ApacheServerStatusValidator.class);

	/**
	 * Minimum milliseconds between two recovery attempts; doRecovery needs strictly more than this
	 * since the last attempt.
	 */
	private static final long RECOVERY_INTERVAL = Long.parseLong(Environment
			.getProperty("web.recovery.interval", "5000"));

	/**
	 * Milliseconds testAbnormalRunning waits for the check before treating the process as
	 * abnormal.
	 */
	private static final long TIMEOUT_CONDITION = Long.parseLong(Environment
			.getProperty("web.timeout.condition", "10000"));

	/**
	 * Attempts allowed per process; with the default 5, an attempt can run while the stored count
	 * is 0 to 4.
	 */
	private static final int RECOVERY_COUNT = Integer.parseInt(Environment
			.getProperty("web.recovery.count", "5"));
	
	/**
	 * When false, testAbnormalRunning leaves the status set by doValidate unchanged; this
	 * validator enables the check by default.
	 */
	private static final boolean CHECK_ABNORMAL_RUNNING = Boolean.parseBoolean(Environment
			.getProperty("status.running.abnormal", "true"));	

	@Override
	protected boolean supportValidate(ProcessStatus processStatus) {
		if ("lena-web".equals(processStatus.getType())
				|| "apache".equals(processStatus.getType())) {
			return true;
		}
		return false;
	}

	/**
	 * A live httpd pid gives NORMAL_RUNNING, or keeps ABNORMAL_RUNNING, and stores that pid. A pid
	 * file whose pid is not a live httpd gives ABNORMAL_TERMINATED. With no pid file and no match
	 * the result is NORMAL_TERMINATED. A pid of -1 marks no process.
	 */
	@Override
	protected void doValidate(ProcessStatus processStatus) {
		if (Environment.isWindows()) {
			long pid = SystemUtil.getProcessID(processStatus.getPath(), true);

			if (pid > 0) {
				// An ABNORMAL_RUNNING from an earlier round is kept here. Only testAbnormalRunning
				// may replace it, and only when the check is enabled.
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
				// The pid file must hold a decimal number once trimmed; anything else throws
				// NumberFormatException, which validateInternal turns into UNDEFINED.
				long pid = Long.valueOf(
						new String(FileUtil.readAll(file)).trim()).longValue();

				ProcState procState = SystemUtil.getProcessState(pid);
				LOGGER.debug("PID : " + pid + " : " + pidFilePath);
				if ((procState != null) && ("httpd".equals(procState.getName()))) {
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
				// Without a pid file, the lookup uses the config path, e.g.
				// <path>/conf/httpd.conf.
				long pid = SystemUtil.getProcessID(processStatus.getPath()
						+ File.separator + "conf" + File.separator + "httpd.conf");
				
				if (pid > 0) {
					ProcState procState = SystemUtil.getProcessState(pid);
					if ((procState != null) && ("httpd".equals(procState.getName()))) {
						LOGGER.debug("PID File Not Exist STATE(" + pid + ") :"
								+ procState.toString());
						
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
					processStatus.setStatus(Status.NORMAL_TERMINATED);
					processStatus.setPid(-1);
				}
			}
		}
	}

	/**
	 * Recovery runs only for a process that was NORMAL_RUNNING last round and is now
	 * ABNORMAL_RUNNING or ABNORMAL_TERMINATED. With the defaults, after an attempt at t=0 the next
	 * is allowed once t exceeds 5000 ms, and none runs once the count reaches 5.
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
					// A lastRun of 0 means no attempt yet, so the first attempt skips the interval
					// check.
					if (lastRun == 0L
							|| (currentTimeMillis - lastRun > RECOVERY_INTERVAL)) {
						// Count and time are recorded before the commands run, so an attempt whose
						// commands fail still counts and still starts the interval.
						processStatus.setRecoveryCount(recoveryCount + 1);
						processStatus.setRecoveryLastRun(currentTimeMillis);
						CommandExecutor commandExecutor = new CommandExecutor(
								processStatus.getPath());
						int exitValue = commandExecutor
								.execute("/stop", null, null, true);
						if (exitValue == 0) {
							if (commandExecutor.getErr().toString().length() > 0) {
							}
						}
						// Start is issued after stop whatever stop's exit value was.
						exitValue = commandExecutor.execute("/start",
								null, null, false);
						
						ProcessStatusLogger.logRecovery(processStatus);
					}
				}
			}
		}
	}

	/**
	 * The check runs on the shared validator pool and is waited on for at most TIMEOUT_CONDITION
	 * ms. A timeout or an exception thrown by the check sets ABNORMAL_RUNNING, while an
	 * interruption leaves abnormal false and gives NORMAL_RUNNING. The finally block overwrites
	 * any ABNORMAL_RUNNING that doValidate kept.
	 */
	private void testAbnormalRunning(ProcessStatus processStatus, long pid) {

		if (CHECK_ABNORMAL_RUNNING) {	
			
			boolean abnormal = false;
	
			ExecutorService executor = ProcessThreadPool.getValidatorThreadPool();
	
			try {
				Future<Boolean> future = executor.submit(new AbnormalTestThread(pid));
				abnormal = future.get(TIMEOUT_CONDITION,
						TimeUnit.MILLISECONDS);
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

	}

	/**
	 * Callable run on the validator pool; the Boolean it returns is the abnormal flag that
	 * testAbnormalRunning reads.
	 */
	class AbnormalTestThread implements Callable<Boolean> {
		private long pid;

		public AbnormalTestThread(long pid) {
			this.pid = pid;
		}

		public Boolean call() throws Exception {
			boolean abnormal = false;
			return abnormal;
		}
	}
}
