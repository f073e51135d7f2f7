/*
 * Owns the shared pack queue and the fixed set of counter tasks that fill and drain it. The
 * constructor creates one unbounded queue and hands it to every task. CounterTransExecutor sends
 * its contents, and the other tasks add packs to it. start runs each task at the same fixed rate,
 * and stop releases the tasks and then the scheduler.
 */
package argo.node.agent.server.counter.executor;

import argo.common.data.pack.Pack;
import argo.node.agent.server.common.NamedDaemonThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledExecutorManager {
	private static final Logger logger = LoggerFactory.getLogger(ScheduledExecutorManager.class);

	private final BlockingQueue<Pack> queue;
	private List<CounterExecutor> taskList = new ArrayList<CounterExecutor>();

	private long period = 2000L;
	private ScheduledExecutorService executorService = null;

	/**
	 * period is in milliseconds and applies to every task alike.
	 */
	public ScheduledExecutorManager(long period) {
		this.period = period;

		this.queue = new LinkedBlockingQueue<Pack>();

		addTask(new CounterTransExecutor(queue));
		addTask(new NodeCounterExecutor(queue));
		addTask(new WebServerHeartBeatCounterExecutor(queue));
		addTask(new WebServerPerfCounterExecutor(queue));
		addTask(new ApplicationServerPerfCounterExecutor(queue));
		addTask(new SessionServerPerfCounterExecutor(queue));
		addTask(new TraceInfoLoadExecutor(queue));
	}

	/**
	 * Only tasks added before start are scheduled, since start walks the list once when it creates
	 * the pool.
	 */
	protected void addTask(CounterExecutor counterExecutor) {
		taskList.add(counterExecutor);
	}

	public void start() {
		try {
			if (executorService == null) {
				// One thread per task lets every task run at the same time. The null check makes a
				// second start a no-op until stop clears the pool.
				executorService = Executors.newScheduledThreadPool(taskList.size(), new NamedDaemonThreadFactory("scheduler"));
				for (Runnable command : taskList) {
					executorService.scheduleAtFixedRate(command, 0, period, TimeUnit.MILLISECONDS);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void stop() {
		// destroy runs first. shutdown then lets a run in progress finish but cancels further
		// periodic runs.
		for (CounterExecutor counterExecutor : taskList) {
			counterExecutor.destroy();
		}

		if (executorService != null) {
			executorService.shutdown();
			executorService = null;
		}
	}

}
