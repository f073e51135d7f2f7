/*
 * Keeps one single-thread scheduled collector per lena-web server and feeds a PerfCounterPack from
 * each collector into the shared queue. Each call to run starts a collector for a NORMAL_RUNNING
 * server that has none or whose collector has terminated, and it calls shutdownNow on a collector
 * whose server is stopped or no longer registered. A later call removes that entry once the
 * collector reports terminated. Every 2 seconds a collector submits a Callable to the shared
 * cached pool and waits up to 2 seconds. That Callable reads the server's cmx-status JSON over
 * HTTP and works out CPU, memory, thread and connection figures. destroy stops everything and
 * clears the map, and the next run starts over.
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
import argo.common.data.value.ListValue;
import argo.common.data.value.MapValue;
import argo.node.agent.server.common.ArgoServer;
import argo.node.agent.server.common.NamedDaemonThreadFactory;
import argo.node.agent.server.counter.vo.CmxStatusInfo;
import argo.node.agent.server.counter.vo.ProcessInfo;
import argo.node.agent.server.counter.vo.WasInfo;
import argo.node.agent.server.status.ProcessStatus;
import argo.node.agent.server.status.ProcessStatusManager;
import argo.node.agent.server.status.Status;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.FileUtil;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.hyperic.sigar.NetStat;
import org.hyperic.sigar.Sigar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServerPerfCounterExecutor implements CounterExecutor{

	/**
	 * One Sigar instance, used through getTcpEstablished by the Callables of every server.
	 */
	private Sigar sigar = new Sigar();
	private static final String SERVER_TYPE = "lena-web";
	private static final Logger LOGGER = LoggerFactory.getLogger(WebServerPerfCounterExecutor.class);
	/**
	 * Dividing by this count turns process CPU time into a share of the whole machine.
	 */
	private static final int AVAILABLE_PROCESSOR = Runtime.getRuntime().availableProcessors();
	private static Gson gsonParser = new Gson();
	private final BlockingQueue<Pack> queue;

	private ExecutorService executorService = null;
	/**
	 * Keyed by server id; written by run and destroy, so the map only tells whether a collector
	 * already exists for an id.
	 */
	private Map<String, ScheduledExecutorService> scheduledExecutorServiceMap = new ConcurrentHashMap<String, ScheduledExecutorService>();

	public WebServerPerfCounterExecutor(BlockingQueue<Pack> queue){
		this.queue = queue;
	}

	@Override
	public void run() {
		if(executorService == null){
			// Created lazily, so it is recreated after destroy sets it to null.
			executorService = Executors.newCachedThreadPool(new NamedDaemonThreadFactory("collector-future"));
		}

		List<ArgoServer> argoServerList = ArgoServerUtil.getArgoServerList(SERVER_TYPE);
		for(ArgoServer argoServer : argoServerList) {
			String id = argoServer.getId();

			ProcessStatus processStatus = ProcessStatusManager.getProcessStatus(id);
			if(processStatus.getStatus() == Status.NORMAL_RUNNING){
				ScheduledExecutorService scheduledExecutorService = scheduledExecutorServiceMap.get(id);
				// Checks isTerminated and not isShutdown, so a collector that was told to stop but
				// has not yet finished is not replaced on this call.
				if(scheduledExecutorService == null || scheduledExecutorService.isTerminated()){
					scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new NamedDaemonThreadFactory("collector"));
					scheduledExecutorServiceMap.put(id, scheduledExecutorService);
					// Each collector gets its own Runnable, so the previous CPU sample is kept per
					// server; the 2 passed in is also the HTTP and future wait in seconds, equal
					// to the period.
					scheduledExecutorService.scheduleAtFixedRate(new WebServerPerfCounterPackRunnable(queue, processStatus, 2), 0, 2, TimeUnit.SECONDS);
					LOGGER.debug("Collector Start ("+id+")");
				}
			}else{
				ScheduledExecutorService scheduledExecutorService = scheduledExecutorServiceMap.get(id);
				if(scheduledExecutorService != null){
					if(scheduledExecutorService.isTerminated()){
						scheduledExecutorServiceMap.remove(id);
						scheduledExecutorService = null;
						LOGGER.debug("Collector Exprired Beacause Terminated ("+id+")");
					}else{
						LOGGER.debug("Collector Shutdown Beacause Not Runnning ("+id+")");
						// The entry stays in the map after shutdownNow and is removed on a later
						// call, once isTerminated is true.
						scheduledExecutorService.shutdownNow();
					}
				}
			}
		}

		// stop collectors of servers that are no longer registered
		Set<String> keySet = new HashSet<String>(scheduledExecutorServiceMap.keySet());
		for(String key:keySet){
			try{
				// Only used to see whether the id is still registered; a RuntimeAgentException is
				// taken as meaning it is not.
				ArgoServerUtil.getArgoServer(key);
			}catch(RuntimeAgentException rae){
				ScheduledExecutorService scheduledExecutorService = scheduledExecutorServiceMap.get(key);
				if(scheduledExecutorService.isTerminated()){
					scheduledExecutorServiceMap.remove(key);
					scheduledExecutorService = null;
					LOGGER.debug("Collector Exprired Beacause Terminated And List Removed ("+key+")");
				}else{
					scheduledExecutorService.shutdownNow();
					LOGGER.debug("Collector Shutdown Beacause Not Runnning And List Removed("+key+")");
				}
			}
		}
		LOGGER.debug("scheduledExecutorServiceMap.size :" + scheduledExecutorServiceMap.size());
	}

	@Override
	public void destroy() {
		if(executorService != null){
			executorService.shutdownNow();
			executorService = null;
		}
		for (Map.Entry<String, ScheduledExecutorService> entry : scheduledExecutorServiceMap.entrySet()) {
			ScheduledExecutorService scheduledExecutorService = entry.getValue();
			scheduledExecutorService.shutdownNow();
		}
		// Clearing the map means the next run builds new collectors for every running server.
		scheduledExecutorServiceMap.clear();
	}

	class WebServerPerfCounterPackRunnable implements Runnable {

		public WebServerPerfCounterPackRunnable(BlockingQueue<Pack> queue, ProcessStatus processStatus, int timeout) {
			this.queue = queue;
			this.timeout = timeout;
			this.processStatus = processStatus;
		}

		private final BlockingQueue<Pack> queue;
		private static final String STATUS_URL = "/cmx-status?cmd=monitor&format=json";
		/**
		 * Read once per Runnable, so a change to web.monitoring.host affects only collectors
		 * created after it.
		 */
		private final String LOCALHOST = "http://" + Environment.getProperty("web.monitoring.host", "127.0.0.2");
		private double previousCpuUsage = 0;
		private long previousTime = 0;

		private int timeout;
		private ProcessStatus processStatus;

		/**
		 * One client per Runnable, reused on every tick of that collector.
		 */
		private HttpClient httpClient = HttpClientBuilder.create().build();

		class WebServerPerfCounterPackCallable implements Callable<PerfCounterPack> {
			@Override
			public PerfCounterPack call() throws Exception {

				PerfCounterPack perfPack = null;
				double memoryUsage = 0.0;
				long totalMemory = 0L;
				long procUsedMemory = 0L;
				long startTime = 0;

				String id = processStatus.getId();
				String pidFilePath = processStatus.getPidFilePath();

				ArgoServer argoServer = ArgoServerUtil.getArgoServer(id);
				String httpPort = ArgoServerUtil.getEnvInfo(argoServer.getId(),argoServer.getPath()).getServicePort();
				// For example port 8080 gives LOCALHOST +
				// ":8080/cmx-status?cmd=monitor&format=json".
				String modCmxUrl = LOCALHOST+":" + httpPort + STATUS_URL;
				HttpGet httpGet = new HttpGet(modCmxUrl);
				// timeout is in seconds, RequestConfig expects milliseconds
				RequestConfig requestConfig = RequestConfig.custom()
						.setConnectionRequestTimeout(timeout * 1000)
						.setSocketTimeout(timeout * 1000)
						.setConnectTimeout(timeout * 1000)
						.build();
				httpGet.setConfig(requestConfig);
				try{
					String cmxStatusInfoJson = httpClient.execute(httpGet, new BasicResponseHandler() {
						@Override
						public String handleResponse(HttpResponse response) throws IOException {
							// Turns the handler's string back into ISO-8859-1 bytes and decodes
							// those as UTF-8, which restores UTF-8 text that was read as
							// ISO-8859-1.
							return new String(super.handleResponse(response).getBytes("8859_1"),
									"UTF-8");
						}
					});
					CmxStatusInfo cmxStatusInfo = gsonParser.fromJson(cmxStatusInfoJson, CmxStatusInfo.class);
					startTime = cmxStatusInfo.getRestartTime();
					double currentCpuUsage = cmxStatusInfo.getSystemCpuUsage() + cmxStatusInfo.getUserCpuUsage();
					long currentTime =cmxStatusInfo.getCurrentTime();
					double cpuUsage = 0;

					// The first sample, and the first after an error reset, only records the
					// baseline and reports 0 CPU.
					if(previousCpuUsage != 0 && previousTime != 0){
						long deltaTime = currentTime - previousTime;
						double deltaCpuUsage = currentCpuUsage - previousCpuUsage;

						if(deltaTime == 0 || deltaCpuUsage <=0){
							cpuUsage = 0;
						}else{
							// Example: a CPU increase of 1.0 over 2000 ms on 4 processors gives
							// 1.0 / 2.0 / 4 * 100 = 12.5.
							cpuUsage = deltaCpuUsage/(deltaTime/1000.0)/ AVAILABLE_PROCESSOR * 100.0;
						}
					}

					previousCpuUsage = currentCpuUsage;
					previousTime = currentTime;

					//Memory
					File file = new File(pidFilePath);
					// The pid file must hold only a number apart from surrounding whitespace;
					// otherwise this throws, and the catch below drops the whole pack.
					long pid = Long.valueOf(new String(FileUtil.readAll(file)).trim());
					totalMemory = SystemUtil.getMem().getTotal();
					procUsedMemory += SystemUtil.getProcMem(pid).getResident();

					List<ProcessInfo> processInfos = cmxStatusInfo.getProcessInfos();
					for(ProcessInfo processInfo : processInfos){
						long childPid = processInfo.getPid();
						// Child entries with no positive pid are skipped, so only real processes
						// add resident memory.
						if(childPid > 0){
							procUsedMemory+= SystemUtil.getProcMem(childPid).getResident();
						}
					}

					// Example: 200 MB resident out of 8000 MB total gives 2.5.
					memoryUsage = (double)procUsedMemory/totalMemory*100.0;

					perfPack = new PerfCounterPack();
					// Time 0 with the REALTIME type marks the pack as a live sample rather than a
					// stored one.
					perfPack.time = 0;
					perfPack.timetype = TimeTypeEnum.REALTIME.getCode();
					perfPack.objName = "/" + Environment.getHostName() + "/" + id + "/" + httpPort;

					//wasInfo
					ListValue wasInfos = new ListValue();

					List<WasInfo> infos = cmxStatusInfo.getWasInfos();
					for(WasInfo wasInfo : infos){
						MapValue wasInfoMap = new MapValue();
						wasInfoMap.put("jvmRoute", wasInfo.getJvmRoute());
						wasInfoMap.put("maxConnections", new DecimalValue(wasInfo.getMaxConnections()));
						wasInfoMap.put("activeConnections", new DecimalValue(wasInfo.getActiveConnections()));
						wasInfos.add(wasInfoMap);
					}

					perfPack.put("startTime", new DecimalValue(startTime));
					perfPack.put("procCpuUsage", new FloatValue((float) cpuUsage));
					perfPack.put("procMemoryUsage", new FloatValue((float) memoryUsage));
					perfPack.put("procUsedMemory", new DecimalValue(procUsedMemory));
					perfPack.put("totalMemory", new DecimalValue(totalMemory));
					perfPack.put("activeThreads", new DecimalValue(cmxStatusInfo.getActiveThreads()));
					perfPack.put("maxThreads", new DecimalValue(cmxStatusInfo.getMaxThreads()));
					perfPack.put("wasInfos", wasInfos);
					// Long.parseLong throws on a non-numeric service port, which also drops the
					// pack; a Sigar failure only gives -1 for this one value.
					perfPack.put("tcpEstablished", new DecimalValue(getTcpEstablished(Long.parseLong(httpPort))));

				}catch (Exception e) {
					LOGGER.debug("Error While Colleting Web Server Status :", e);
					// Resetting the baseline makes the next successful sample record a new start,
					// so no CPU delta is measured across the failed interval.
					previousCpuUsage = 0;
					previousTime = 0;
				}finally{
					if(httpGet!=null){
						httpGet.releaseConnection();
					}
				}
				// Null after any failure; run adds only non-null packs to the queue.
				return perfPack;
			}
		}

		@Override
		public void run() {
			try{
				Callable<PerfCounterPack> callable = new WebServerPerfCounterPackCallable();
				Future<PerfCounterPack> future = executorService.submit(callable);
				// A TimeoutException ends the wait but does not cancel the task, which can still
				// finish later and update the CPU baseline.
				PerfCounterPack perfPack = future.get(timeout, TimeUnit.SECONDS);
				if(perfPack!=null){
					queue.add(perfPack);
				}
			}catch (Exception e) {
				LOGGER.error("Error Receive Web Server Status ", e);
			}
		}
	}

	/**
	 * Counts established TCP connections for the given port on the local host's address; returns
	 * -1 when Sigar or the address lookup fails.
	 */
	int getTcpEstablished(long port) {
		try {
			NetStat netstat = sigar.getNetStat();
			netstat.stat(sigar, InetAddress.getLocalHost().getAddress(), port);
			return netstat.getTcpEstablished();
		} catch (Exception e) {
			LOGGER.debug("Error getTcpEstablished :", e);
		}
		return -1;
	}

}
