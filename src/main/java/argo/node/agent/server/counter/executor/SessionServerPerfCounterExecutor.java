/*
 * Keeps one periodic collector per running lena-session server and feeds that process's CPU and
 * memory readings into the shared pack queue. Each run call reconciles the collector map against
 * the session-server list. It starts a two-second collector for a NORMAL_RUNNING server with no
 * live entry and shuts down the collector of a server in any other status. It also shuts down or
 * drops entries whose id no longer resolves. A shut-down collector stays mapped until a later run
 * sees it terminated, and destroy stops every collector and clears the map.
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

public class SessionServerPerfCounterExecutor implements CounterExecutor {
	private static final String SERVER_TYPE = "lena-session";
	private static final Logger LOGGER = LoggerFactory.getLogger(SessionServerPerfCounterExecutor.class);

	/**
	 * Read once at class load; it turns the raw per-process percentage into a share of the whole
	 * machine.
	 */
	private static final int AVAILABLE_PROCESSOR = Runtime.getRuntime().availableProcessors();

	private final BlockingQueue<Pack> queue;
	private ExecutorService executorService = null;
	
	private Map<String, ScheduledExecutorService> scheduledExecutorServiceMap = new ConcurrentHashMap<String, ScheduledExecutorService>();
	
	public SessionServerPerfCounterExecutor(BlockingQueue<Pack> queue) {
		this.queue = queue;
	}
	
	@Override
	public void run() {
		if(executorService == null){
			executorService = Executors.newCachedThreadPool(new NamedDaemonThreadFactory("collector-future"));
		}
		
        // The type filter is applied by the lookup itself, so no in-place pruning is needed here.
        List<ArgoServer> argoServerList = ArgoServerUtil.getArgoServerList(SERVER_TYPE);
        for (ArgoServer argoServer : argoServerList) {
    		String id = argoServer.getId();
    		ProcessStatus processStatus = ProcessStatusManager.getProcessStatus(id);
			if (processStatus.getStatus() == Status.NORMAL_RUNNING){
				ScheduledExecutorService scheduledExecutorService = scheduledExecutorServiceMap.get(id);
				// Created only when absent or terminated, so repeated ticks never start a second
				// collector for an id.
				if(scheduledExecutorService == null || scheduledExecutorService.isTerminated()){	
					scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new NamedDaemonThreadFactory("collector"));
					scheduledExecutorServiceMap.put(id, scheduledExecutorService);
					scheduledExecutorService.scheduleAtFixedRate(new SessionServerPerfCounterPackRunnable (queue, processStatus), 0, 2, TimeUnit.SECONDS);
					LOGGER.debug("Collector Start ("+id+")");
				}
			}else{
				// Teardown takes two ticks: shutdownNow first, then removal on a later tick once
				// the collector reports terminated.
				ScheduledExecutorService scheduledExecutorService = scheduledExecutorServiceMap.get(id);
				if(scheduledExecutorService != null){	
					if(scheduledExecutorService.isTerminated()){
						scheduledExecutorServiceMap.remove(id);
						scheduledExecutorService = null;
						LOGGER.debug("Collector Exprired Beacause Terminated ("+id+")");
					}else{
						LOGGER.debug("Collector Shutdown Beacause Not Runnning ("+id+")");
						scheduledExecutorService.shutdownNow();	
					}
				}
			}
		}   
		
        // Iterates a copy of the keys so removal is allowed. An id whose lookup throws
        // RuntimeAgentException counts as removed from the list, which catches servers the loop
        // above no longer visits.
        Set<String> keySet = new HashSet<String>(scheduledExecutorServiceMap.keySet());
        for(String key:keySet){
        	try{
        		ArgoServerUtil.getArgoServer(key);
        	}catch(RuntimeAgentException rae){
        		ScheduledExecutorService scheduledExecutorService = scheduledExecutorServiceMap.get(key);
				if(scheduledExecutorService.isTerminated()){
					scheduledExecutorServiceMap.remove(key);
					LOGGER.debug("Collector Exprired Beacause Terminated And List Removed ("+key+")");
				}else{
					scheduledExecutorService.shutdownNow();
					LOGGER.debug("Collector Shutdown Beacause Not Runnning And List Removed("+key+")");
				}
        		
        	}
        }
        
        LOGGER.debug("scheduledExecutorServiceMap.size :"+scheduledExecutorServiceMap.size());
	}
	
	@Override
	public void destroy() {
		if(executorService != null) {
			executorService.shutdownNow();
			executorService = null;
		}
		
		for (Map.Entry<String, ScheduledExecutorService> entry : scheduledExecutorServiceMap.entrySet()) {
			ScheduledExecutorService scheduledExecutorService = entry.getValue();
			scheduledExecutorService.shutdownNow();
	    }
		scheduledExecutorServiceMap.clear();
		
	}
	
	class SessionServerPerfCounterPackRunnable implements Runnable{
		private final BlockingQueue<Pack> queue;
		/**
		 * -1 marks that no sample exists yet; the first run after a collector starts reports 0.0
		 * CPU and only stores the baseline.
		 */
		private long previousTime = -1;
		private long previousCpuTotal = 0;
		private ProcessStatus processStatus;

		public SessionServerPerfCounterPackRunnable(BlockingQueue<Pack> queue, ProcessStatus processStatus) {
			this.queue = queue;
			this.processStatus = processStatus;
		}
		
		@Override
		public void run() {
			try{
				final String id = processStatus.getId();
				final long pid = processStatus.getPid();
				
				// CPU
				double cpuUsage = 0.0;
				ProcCpu procCpu = SystemUtil.getProcCpu(pid);
				// Without a ProcCpu reading, CPU stays 0.0 and the baseline is kept, so the next
				// delta is taken from the last good sample.
				if(procCpu != null){
					long currentTime = procCpu.getLastTime();
					long currentCpuTotal = procCpu.getTotal();    

					if (previousTime != -1) {
						long deltaTime = currentTime - previousTime;
						long deltaCpuTotal = currentCpuTotal - previousCpuTotal;

						if (deltaTime == 0 || deltaCpuTotal <= 0) {
							cpuUsage =  0.0;
						}else {
							// For example, a CPU total up by 1000 over an elapsed 2000 on 2
							// processors gives 100 * 1000 / 2000 / 2 = 25 percent.
							cpuUsage = (100 * deltaCpuTotal / (double)deltaTime) / AVAILABLE_PROCESSOR;
						}
					}
					previousTime = currentTime;
					previousCpuTotal = currentCpuTotal;
				}

				// Memory
				Mem mem = SystemUtil.getMem();
				ProcMem procMem = SystemUtil.getProcMem(pid);
				long procUsedMemory = procMem.getResident();
				long totalMemory = mem.getTotal();
				
				PerfCounterPack perfPack = new PerfCounterPack();
				perfPack.time = 0;
				perfPack.timetype = TimeTypeEnum.REALTIME.getCode();			// REALTIME
				// The name is /host/id with no port, for example /web01/session1.
				perfPack.objName = "/"+Environment.getHostName()+"/"+id;

				perfPack.put("procCpuUsage", new FloatValue((float) cpuUsage));
				perfPack.put("procUsedMemory", new DecimalValue(procUsedMemory));
				perfPack.put("totalMemory", new DecimalValue(totalMemory));
				
				if (perfPack != null) {
					queue.add(perfPack);			// Add to Queue
				}
			}catch(Exception e){
				// The exception is logged at debug level and swallowed so the fixed-rate schedule
				// keeps running; a failing tick only skips its pack.
				LOGGER.debug("Error Receive Session Server Status ", e);
			}
		}

	} 
}
