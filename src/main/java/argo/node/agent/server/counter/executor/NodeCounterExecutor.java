/*
 * Queues two packs on every tick for this node: an ObjectPack giving its identity and a realtime
 * PerfCounterPack with host CPU, memory, network, disk I/O and disk usage. Both packs share one
 * object name, taken from the node.uuid system property or, failing that, host address and agent
 * port. When node counters are turned off, the perf pack still goes out with every metric set to
 * zero. destroy closes the shared NetDiskPerf instance.
 */
package argo.node.agent.server.counter.executor;

import argo.agent.common.env.Environment;
import argo.agent.common.util.SystemUtil;
import argo.common.data.TimeTypeEnum;
import argo.common.data.pack.ObjectPack;
import argo.common.data.pack.Pack;
import argo.common.data.pack.PerfCounterPack;
import argo.common.data.value.DecimalValue;
import argo.common.data.value.FloatValue;
import argo.common.util.HashUtil;
import argo.node.agent.server.counter.executor.perf.NetDiskPerf;

import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.hyperic.sigar.Mem;

public class NodeCounterExecutor implements CounterExecutor {
	private static final String OBJ_TYPE = "node";
	/**
	 * Read once at class load from advertiser.node.counter, defaulting to true; changing the
	 * property later has no effect until the class is reloaded.
	 */
	private static final boolean NODE_COUNTER = Boolean.parseBoolean(Environment.getProperty("advertiser.node.counter", "true"));

	private final BlockingQueue<Pack> queue;

	public NodeCounterExecutor(BlockingQueue<Pack> queue) {
		this.queue = queue;
	}

	@Override
	public void run() {
		// Send ObjectPack
		ObjectPack objPack = new ObjectPack();
		String address = Environment.getHostAddress() + ":" + Environment.getProperty("agent.server.port", "16800");
		String objName = System.getProperty("node.uuid", address);
		objPack.objType = OBJ_TYPE;
		objPack.address = address;
		objPack.objName = objName;
		// The hash is derived from the final object name, so nodes named by node.uuid and by
		// address hash differently.
		objPack.objHash = HashUtil.hash(objPack.objName);
		objPack.userName = Environment.getProperty("node.user.name", System.getProperty("user.name"));
		objPack.version = Environment.getVersion();
		queue.add(objPack);

		// Send PerfPack realtime
		float cpuUsage = 0;
		float memoryUsage = 0;
		long usedMemory = 0;
		long totalMemory = 0;
		Map<String, Long> netDiskIO = null;
		Map<String, Long> diskUsageMap = null;
		if(NODE_COUNTER) {
    		cpuUsage = (float) SystemUtil.getCpuUsage();
    		memoryUsage = (float) SystemUtil.getMemoryUsage();
    		Mem mem = SystemUtil.getMem();
    		if(mem != null) {
    			usedMemory = mem.getActualUsed();
    			totalMemory = mem.getTotal();
    		}
    		
    		netDiskIO = NetDiskPerf.getInstance().getNetDiskIO();
    		diskUsageMap = NetDiskPerf.getInstance().getDiskUsage();
		}
		
		PerfCounterPack perfPack = new PerfCounterPack();
		perfPack.time = 0;
		perfPack.timetype = TimeTypeEnum.REALTIME.getCode(); // REALTIME
		perfPack.objName = objName;

		perfPack.put("cpuUsage", new FloatValue(cpuUsage));
		perfPack.put("memoryUsage", new FloatValue(memoryUsage));
		perfPack.put("usedMemory", new DecimalValue(usedMemory));
		perfPack.put("totalMemory", new DecimalValue(totalMemory));
		// A non-null map must hold all four keys, since longValue on a missing key throws; a null
		// map sends zeros so the pack always carries the same set of keys.
		if(netDiskIO != null){
			perfPack.put("rxBytes", new DecimalValue((netDiskIO.get("rxBytes").longValue())));
			perfPack.put("txBytes", new DecimalValue((netDiskIO.get("txBytes").longValue())));
			perfPack.put("readBytes", new DecimalValue((netDiskIO.get("readBytes").longValue())));
			perfPack.put("writeBytes", new DecimalValue((netDiskIO.get("writeBytes").longValue())));
		}else{
			perfPack.put("rxBytes", new DecimalValue(0L));
			perfPack.put("txBytes", new DecimalValue(0L));
			perfPack.put("readBytes", new DecimalValue(0L));
			perfPack.put("writeBytes", new DecimalValue(0L));
		}
		
		// Same rule as above for diskUsage and diskTotal.
		if(diskUsageMap != null){
			perfPack.put("diskUsage", new DecimalValue((diskUsageMap.get("diskUsage").longValue())));
			perfPack.put("diskTotal", new DecimalValue((diskUsageMap.get("diskTotal").longValue())));
		}else{
			perfPack.put("diskUsage", new DecimalValue(0L));
			perfPack.put("diskTotal", new DecimalValue(0L));
		}
		
		queue.add(perfPack);
	}

	@Override
	public void destroy() {
		NetDiskPerf.getInstance().close();
	}
}
