/*
 * Keeps a map from server id to ProcessStatus, filled from the install info file, and checks
 * entries through a chain of status validators on a shared executor. Building the pool loads the
 * map and the chain, start schedules a daemon Timer task, and destroy stops it. The task holds the
 * pool weakly, reloads the map and queues validation every interval. With a non-positive interval,
 * the same work happens on each lookup instead. Lookups return copies.
 */
package argo.node.agent.server.status;

import argo.agent.common.env.Environment;
import argo.node.agent.server.status.validator.ApacheServerStatusValidator;
import argo.node.agent.server.status.validator.ArgoServerStatusValidator;
import argo.node.agent.server.status.validator.SessionServerStatusValidator;
import argo.node.agent.server.status.validator.StatusValidator;
import argo.node.agent.server.status.validator.ValidationStatus;
import argo.node.agent.server.status.validator.VelaServerStatusValidator;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessStatusPool {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessStatusPool.class);

	/**
	 * Read once at class load, so a non-numeric value makes class initialization fail. Zero or
	 * below turns the timer off.
	 */
	private static final long PROCESS_CHECK_INTERVAL = Long.parseLong(Environment.getProperty("status.check.interval", "2000"));
	
	private final Map<String, ProcessStatus> processStatusMap = new ConcurrentHashMap<String, ProcessStatus>();
	
	private volatile PoolValidator poolValidator;

	private StatusValidator statusValidator = null;

	private ExecutorService executorService = ProcessThreadPool.getValidatorThreadPool();
	
	public ProcessStatusPool() {
		initialize();
	}

	public void initialize() {
		initializeProcessStatusMap();
		initializeStatusValidator();
	}

	protected void initializeProcessStatusMap() {
		ProcessStatusUtil.defineProcessStatusMap(processStatusMap);
	}

	protected void initializeStatusValidator() {
		statusValidator = new ApacheServerStatusValidator();
		statusValidator.setNext(new VelaServerStatusValidator());
		statusValidator.setNext(new ArgoServerStatusValidator());
		statusValidator.setNext(new SessionServerStatusValidator());
	}

	/**
	 * With an interval of zero or below, the map is refreshed and the entry's validation is queued
	 * here. That task runs on the executor, so the returned copy may predate its result. For an
	 * unknown id, get returns null, the NullPointerException from clone is caught, and null is
	 * returned.
	 */
	public ProcessStatus getProcessStatus(String id) {
		ProcessStatus processStatus = null;

		if (PROCESS_CHECK_INTERVAL <= 0) {
			initializeProcessStatusMap();
			validate(id);
		}

		try {
			processStatus = processStatusMap.get(id).clone();
		} catch (CloneNotSupportedException e) {
		} catch (Exception e) {
		}
		
		return processStatus;
	}
	
	protected void start() {
		executorService = ProcessThreadPool.getValidatorThreadPool();
		// destroy empties the map, and the install file is read again only once it changes.
		if (processStatusMap.isEmpty()) {
			ProcessStatusUtil.loadArgoServerStatus(processStatusMap);
		}
		if (PROCESS_CHECK_INTERVAL > 0) {
			if (poolValidator == null) {
				poolValidator = new PoolValidator(this, PROCESS_CHECK_INTERVAL);
			}
			poolValidator.start();
		}
	}
	
	/**
	 * The map is cleared only when a validator was started. The executor is the shared one from
	 * ProcessThreadPool, so this shuts it down for every pool until the next start takes a new one.
	 */
	public void destroy() {
		if(poolValidator != null){
			poolValidator.stopRunning();
			poolValidator = null;
			processStatusMap.clear();
		}
		executorService.shutdown();
	}
	
	public void validate() {
		// Validators receive the pooled objects themselves, not copies, so their updates show up
		// in later lookups.
		for (Map.Entry<String, ProcessStatus> entry : processStatusMap.entrySet()) {
			ProcessStatus processStatus = entry.getValue();
			// No second task is queued for an entry that is still marked RUNNING.
			if (processStatus.getValidationStatus() != ValidationStatus.RUNNING) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						statusValidator.validate(processStatus);
					}
				};
				executorService.execute(task);
			}
		}
	}
	
	public void validate(String id) {
		ProcessStatus processStatus = processStatusMap.get(id);
		if (processStatus != null && processStatus.getValidationStatus() != ValidationStatus.RUNNING) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					statusValidator.validate(processStatus);
				}
			};
			executorService.execute(task);
		}
	}

	private static volatile Timer poolValidateTimer = null;

	private static synchronized void registerChecker(PoolValidator poolValidator) {
		if (poolValidateTimer == null) {
			// The timer thread inherits the creating thread's context class loader. The loader is
			// therefore switched to this class's loader while the timer is built, then restored.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(ProcessStatusPool.class.getClassLoader());
				poolValidateTimer = new Timer("Status Validator[" + System.identityHashCode(ProcessStatusPool.class.getClassLoader()) + ":" + System.currentTimeMillis() + "]", true);
			} finally {
				Thread.currentThread().setContextClassLoader(loader);
			}
		}
		// Delay and period are both sleepTime, so the first run comes one interval after
		// registration.
		poolValidateTimer.scheduleAtFixedRate(poolValidator, poolValidator.sleepTime, poolValidator.sleepTime);
	}

	private static synchronized void unregisterChecker(PoolValidator poolValidator) {
		// Cancels the whole shared timer, not just this task. Clearing the field makes the next
		// registration create a new timer.
		poolValidator.cancel();
		if (poolValidateTimer != null) {
			poolValidateTimer.purge();
			poolValidateTimer.cancel();
			poolValidateTimer = null;
		}
	}

	protected static class PoolValidator extends TimerTask {

		protected WeakReference<ProcessStatusPool> pool;
		protected long sleepTime;
		protected volatile long lastRun = 0;

		PoolValidator(ProcessStatusPool pool, long sleepTime) {
			this.pool = new WeakReference<ProcessStatusPool>(pool);
			this.sleepTime = sleepTime;
			// For example, 0 or -5 becomes 2000, 500 becomes 2000, and 1500 is kept.
			if (sleepTime <= 0) {
				this.sleepTime = 2000;
				LOGGER.warn("Interval is set to 0. defaulting to 2 Seconds");
			} else if (sleepTime < 1000) {
				LOGGER.warn("Interval is set to lower than 1 second. defaulting to 2 Seconds");
				this.sleepTime = 2000;
			}
		}

		@Override
		public void run() {
			ProcessStatusPool pool = this.pool.get();
			if (pool == null) {
				stopRunning();
			} else if ((System.currentTimeMillis() - lastRun) > sleepTime / 2) {
				lastRun = System.currentTimeMillis();
				try {
					pool.initializeProcessStatusMap();
					pool.validate();
				} catch (Exception x) {
					LOGGER.error("Error while check status", x);
				}
			}
		}

		public void start() {
			ProcessStatusPool.registerChecker(this);
		}

		public void stopRunning() {
			ProcessStatusPool.unregisterChecker(this);
		}
	}

}
