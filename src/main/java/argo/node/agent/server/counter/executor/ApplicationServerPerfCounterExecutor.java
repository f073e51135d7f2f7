/*
 * Keeps one periodic collector per running lena-se or lena-ee server and feeds each collector's
 * CPU and memory readings into the shared pack queue. Each run call reconciles the collector map
 * against the current server list. It starts a two-second collector for a NORMAL_RUNNING server
 * with no live entry and shuts down the collector of a server in any other status. It also shuts
 * down or drops entries whose id no longer resolves. A shut-down collector stays mapped until a
 * later run sees it terminated and removes it, and destroy stops every collector and empties the
 * map.
 */
package argo.node.agent.server.counter.executor;

import argo.agent.common.env.Environment;
import argo.agent.common.exception.RuntimeAgentException;
import argo.agent.common.util.SystemUtil;
import argo.common.data.TimeTypeEnum;
import argo.common.data.pack.Pack;
import argo.common.data.pack.PerfCounterPack;
import argo.common.data.value.DecimalValue;
import argo.common.data.value.FloatValue;
import argo.node.agent.server.common.ArgoServer;
import argo.node.agent.server.common.NamedDaemonThreadFactory;
import argo.node.agent.server.status.ProcessStatus;
import argo.node.agent.server.status.ProcessStatusManager;
import argo.node.agent.server.status.Status;
import argo.node.agent.server.util.ArgoServerUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.hyperic.sigar.Mem;
import org.hyperic.sigar.ProcCpu;
import org.hyperic.sigar.ProcMem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationServerPerfCounterExecutor implements CounterExecutor {
	private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationServerPerfCounterExecutor.class);

	/**
	 * Read once at class load; dividing by it scales a process busy on every core to about 100
	 * percent rather than 100 times the core count.
	 */
	private static final int AVAILABLE_PROCESSOR = Runtime.getRuntime().availableProcessors();

	private final BlockingQueue<Pack> queue;
	private ExecutorService executorService = null;
	
	private Map<String, ScheduledExecutorService> scheduledExecutorServiceMap = new ConcurrentHashMap<String, ScheduledExecutorService>();

	public ApplicationServerPerfCounterExecutor(BlockingQueue<Pack> queue) {
		this.queue = queue;
	}

	@Override
	public void run() {
		if (executorService == null) {
			executorService = Executors.newCachedThreadPool(new NamedDaemonThreadFactory("collector-future"));
		}

		List<ArgoServer> argoServerList = ArgoServerUtil.getArgoServerList();
		Iterator<ArgoServer> iter = argoServerList.iterator();
		// Narrows the list in place to the two lena types, removing through the iterator so the
		// list is not changed under a for-each loop; the next loop sees only those servers.
		while (iter.hasNext()) {
			ArgoServer server = iter.next();
			String serverType = server.getType();
			if (!"lena-se".equals(serverType) && !"lena-ee".equals(serverType)) {
				iter.remove();
			}
		}
		
		for (ArgoServer argoServer : argoServerList) {
			String id = argoServer.getId();
			ProcessStatus processStatus = ProcessStatusManager.getProcessStatus(id);
			if (processStatus.getStatus() == Status.NORMAL_RUNNING) {
				ScheduledExecutorService scheduledExecutorService = scheduledExecutorServiceMap.get(id);
				// A collector is created only when no entry exists, so repeated ticks do not stack
				// collectors. An entry that is shut down but not yet terminated also blocks a
				// restart; a terminated one is replaced.
				if (scheduledExecutorService == null || scheduledExecutorService.isTerminated()) {
					scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new NamedDaemonThreadFactory("collector"));
					scheduledExecutorServiceMap.put(id, scheduledExecutorService);
					scheduledExecutorService.scheduleAtFixedRate(new ApplicationServerPerfCounterPackRunnable(queue, processStatus), 0, 2, TimeUnit.SECONDS);
					LOGGER.debug("Collector Start (" + id + ")");
				}

			} else {
				// Teardown spans two ticks: this call shuts the collector down, and a later call
				// removes the entry once isTerminated is true. An id with no entry is left alone.
				ScheduledExecutorService scheduledExecutorService = scheduledExecutorServiceMap.get(id);
				if (scheduledExecutorService != null) {
					if (scheduledExecutorService.isTerminated()) {
						scheduledExecutorServiceMap.remove(id);
						scheduledExecutorService = null;
						LOGGER.debug("Collector Exprired Beacause Terminated (" + id + ")");
					} else {
						LOGGER.debug("Collector Shutdown Beacause Not Runnning (" + id + ")");
						scheduledExecutorService.shutdownNow();
					}
				}
			}
		}

		
		// The keys are copied so entries can be removed during the loop. Any mapped id whose
		// lookup throws RuntimeAgentException is treated as gone, which reaches servers that left
		// the list and were never visited by the loop above.
		Set<String> keySet = new HashSet<String>(scheduledExecutorServiceMap.keySet());
		for (String key : keySet) {
			try {
				ArgoServerUtil.getArgoServer(key);
			} catch (RuntimeAgentException rae) {
				ScheduledExecutorService scheduledExecutorService = scheduledExecutorServiceMap.get(key);
				if (scheduledExecutorService.isTerminated()) {
					scheduledExecutorServiceMap.remove(key);
					LOGGER.debug("Collector Exprired Beacause Terminated And List Removed (" + key + ")");
				} else {
					scheduledExecutorService.shutdownNow();
					LOGGER.debug("Collector Shutdown Beacause Not Runnning And List Removed(" + key + ")");
				}

			}
		}

		LOGGER.debug("scheduledExecutorServiceMap.size :" + scheduledExecutorServiceMap.size());
	}

	@Override
	public void destroy() {
		if (executorService != null) {
			executorService.shutdownNow();
			executorService = null;
		}

		for (Map.Entry<String, ScheduledExecutorService> entry : scheduledExecutorServiceMap.entrySet()) {
			ScheduledExecutorService scheduledExecutorService = entry.getValue();
			scheduledExecutorService.shutdownNow();
		}
		scheduledExecutorServiceMap.clear();

	}

	class ApplicationServerPerfCounterPackRunnable implements Runnable {
		private final BlockingQueue<Pack> queue;
		/**
		 * -1 means no sample has been taken yet, so the first run of each new collector only
		 * records a baseline and reports 0.0 CPU.
		 */
		private long previousTime = -1;
		private long previousCpuTotal = 0;
		private ProcessStatus processStatus;

		public ApplicationServerPerfCounterPackRunnable(BlockingQueue<Pack> queue, ProcessStatus processStatus) {
			this.queue = queue;
			this.processStatus = processStatus;
		}

		@Override
		public void run() {
			try {
				final String id = processStatus.getId();
				final long pid = processStatus.getPid();

				// CPU
				double cpuUsage = 0.0;
				ProcCpu procCpu = SystemUtil.getProcCpu(pid);
				if (procCpu != null) {
					long currentTime = procCpu.getLastTime();
					long currentCpuTotal = procCpu.getTotal();
					if (previousTime != -1) {
						long deltaTime = currentTime - previousTime;
						long deltaCpuTotal = currentCpuTotal - previousCpuTotal;

						// A zero time step would divide by zero, and a total that did not rise
						// would give zero or a negative value, so both report 0.0.
						if (deltaTime == 0 || deltaCpuTotal <= 0) {
							cpuUsage = 0.0;
						} else {
							// Worked example: a CPU total up by 3000 over an elapsed 2000 gives
							// 100 * 3000 / 2000 = 150, and with 4 processors 150 / 4 = 37.5
							// percent.
							cpuUsage = (100 * deltaCpuTotal / (double) deltaTime) / AVAILABLE_PROCESSOR;
						}
					}
					previousTime = currentTime;
					previousCpuTotal = currentCpuTotal;
				}

				// Memory
				Mem mem = SystemUtil.getMem();
				ProcMem procMem = SystemUtil.getProcMem(pid);
				// Any exception from these lookups or the server lookup below is caught at the
				// end, so that tick queues no pack.
				long procUsedMemory = procMem.getResident();
				long totalMemory = mem.getTotal();

				ArgoServer argoServer = ArgoServerUtil.getArgoServer(id);
				String httpPort = ArgoServerUtil.getEnvInfo(argoServer.getId(), argoServer.getPath()).getServicePort();
				
				PerfCounterPack perfPack = new PerfCounterPack();
				perfPack.time = 0;
				perfPack.timetype = TimeTypeEnum.REALTIME.getCode(); // REALTIME
				perfPack.objName = "/" + Environment.getHostName() + "/" + id + "/" + httpPort;

				perfPack.put("procCpuUsage", new FloatValue((float) cpuUsage));
				perfPack.put("procUsedMemory", new DecimalValue(procUsedMemory));
				perfPack.put("totalMemory", new DecimalValue(totalMemory));
				
				if (perfPack != null) { // Add to Queue
					queue.add(perfPack);
				}
			} catch (Exception e) {
				// Failures are logged only at debug level and not rethrown; an exception escaping
				// a scheduleAtFixedRate task would cancel that collector's later runs.
				LOGGER.debug("Error Receive Session Server Status ", e);
			}
		}

	}
}
