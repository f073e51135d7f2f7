/*
 * Samples host disk space, network throughput and disk throughput through one Sigar handle held by
 * a lazily built singleton. getDiskUsage reads the file system holding the lena.home directory on
 * every call. getNetDiskIO refreshes both rate caches at most once per INTERVAL, with setNetIO and
 * setDiskIO turning the change in cumulative counters since the last refresh into bytes per
 * second, then returns copies of the cached rates.
 */
package argo.node.agent.server.counter.executor.perf;

import java.util.HashMap;
import java.util.Map;

import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.NetInterfaceStat;
import org.hyperic.sigar.NfsFileSystem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.hyperic.sigar.SigarProxyCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetDiskPerf {

	private static final Logger LOGGER = LoggerFactory.getLogger(NetDiskPerf.class);

	private static NetDiskPerf netDiskPerf = null;

	private Sigar sigar = new Sigar();

	private static final long INTERVAL = 10000; // 10 sec

	/**
	 * Epoch milliseconds of the last refresh; 0 means never sampled and forces the first
	 * getNetDiskIO call to refresh.
	 */
	private long lastAccess = 0;

	/**
	 * Rates in bytes per second from the latest refresh, handed out unchanged between refreshes.
	 */
	private Map<String, Long> cachedNetIO = new HashMap<String, Long>();

	private Map<String, Long> cachedDiskIO = new HashMap<String, Long>();

	/**
	 * Counter totals from the previous refresh; a zero entry makes the next sample report a rate
	 * of 0.
	 */
	private Map<String, Long> prevNetIO = new HashMap<String, Long>();

	private Map<String, Long> prevDiskIO = new HashMap<String, Long>();

	/**
	 * Seeding every key with 0 keeps the setters' get calls from unboxing null.
	 */
	private NetDiskPerf() {
		cachedNetIO.put("rxBytes", 0L);
		cachedNetIO.put("txBytes", 0L);

		prevNetIO.put("rxBytes", 0L);
		prevNetIO.put("txBytes", 0L);

		cachedDiskIO.put("readBytes", 0L);
		cachedDiskIO.put("writeBytes", 0L);

		prevDiskIO.put("readBytes", 0L);
		prevDiskIO.put("writeBytes", 0L);
	}

	public static NetDiskPerf getInstance() {
		if (netDiskPerf == null) {
			netDiskPerf = new NetDiskPerf();
		}

		return netDiskPerf;
	}

	/**
	 * Dropping the singleton makes a later getInstance build a fresh instance with new baselines.
	 */
	public synchronized void close() {
		sigar.close();
		netDiskPerf = null;
	}

	public synchronized Map<String, Long> getDiskUsage() {
		Map<String, Long> diskUsage = new HashMap<String, Long>();
		long used = 0;
		long total = 0;

		try {
			SigarProxy proxy = SigarProxyCache.newInstance(sigar);

			String lenaHome = System.getProperty("lena.home");
			String targetPath = "";
			FileSystem[] fslist = proxy.getFileSystemList();

			// Picks the longest mount directory that prefixes lena.home: with lena.home /opt/lena
			// and mounts / and /opt, "/opt" wins.
			for (int i = 0; i < fslist.length; i++) {
				FileSystem fs = fslist[i];

				final String dir = fs.getDirName();
				if (lenaHome.startsWith(dir)) {
					if (targetPath.length() < dir.length()) {
						targetPath = dir;
					}
				}
			}

			// A missing lena.home, no matching mount, an NFS server failing ping or a failed usage
			// query all leave both values at 0.
			for (int i = 0; i < fslist.length; i++) {
				FileSystem fs = fslist[i];
				if (targetPath.equals(fs.getDirName())) {
					try {
						if (fs instanceof NfsFileSystem) {
							NfsFileSystem nfs = (NfsFileSystem) fs;
							if (!nfs.ping()) {
								continue;
							}
						}
						FileSystemUsage usage = proxy.getFileSystemUsage(fs.getDirName());
						
						used = usage.getUsed();
						total = usage.getUsed() + usage.getAvail();
					} catch (SigarException e) {
						used = 0;
						total = 0;
					}
				}
			}
		} catch (Exception e) {
		}

		// Sigar reports usage in kilobytes, so both values are scaled by 1024 into bytes.
		diskUsage.put("diskUsage", used * 1024);
		diskUsage.put("diskTotal", total * 1024);

		return diskUsage;
	}

	public synchronized Map<String, Long> getNetDiskIO() {
		Map<String, Long> netDiskIO = new HashMap<String, Long>();

		long currentTimeMillis = System.currentTimeMillis();

		// The setters run before lastAccess is updated because they divide by the time since the
		// previous refresh.
		if ((lastAccess == 0) || ((currentTimeMillis - lastAccess) >= INTERVAL)) {
			setNetIO(currentTimeMillis);
			setDiskIO(currentTimeMillis);
			lastAccess = currentTimeMillis;
		}

		netDiskIO.putAll(cachedNetIO);
		netDiskIO.putAll(cachedDiskIO);

		return netDiskIO;
	}

	private void setNetIO(long currentTimeMillis) {
		long rxBytes = 0;
		long txBytes = 0;
		long currRxBytes = 0;
		long currTxBytes = 0;

		long prevRxBytes = prevNetIO.get("rxBytes");
		long prevTxBytes = prevNetIO.get("txBytes");

		try {
			String[] netIf = sigar.getNetInterfaceList();
			for (int i = 0; i < netIf.length; i++) {
				final String netIfName = netIf[i];

				// skip loopback interface
				if (netIfName.length() >= 2 && netIfName.charAt(0) == 'l' && netIfName.charAt(1) == 'o') {
					continue;
				}

				NetInterfaceStat net = sigar.getNetInterfaceStat(netIfName);
				currRxBytes += net.getRxBytes();
				currTxBytes += net.getTxBytes();
			}

			if (prevRxBytes != 0 && prevTxBytes != 0) {
				// Elapsed time is truncated to whole seconds: 1,000,000 to 1,500,000 bytes over
				// 12,500 ms gives 500,000 / 12 = 41,666 bytes per second.
				rxBytes = (currRxBytes - prevRxBytes) / ((currentTimeMillis - lastAccess) / 1000);
				txBytes = (currTxBytes - prevTxBytes) / ((currentTimeMillis - lastAccess) / 1000);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			rxBytes = 0;
			txBytes = 0;
			// A partial sum is no baseline. Zero totals make the next sample a first one.
			currRxBytes = 0;
			currTxBytes = 0;
		} finally {
			// The current totals become the next baseline.
			prevNetIO.put("rxBytes", currRxBytes);
			prevNetIO.put("txBytes", currTxBytes);

			cachedNetIO.put("rxBytes", rxBytes);
			cachedNetIO.put("txBytes", txBytes);
		}
	}

	private void setDiskIO(long currentTimeMillis) {
		long readBytes = 0;
		long writeBytes = 0;
		long currReadBytes = 0;
		long currWriteBytes = 0;

		final long prevReadBytes = prevDiskIO.get("readBytes");
		final long prevWriteBytes = prevDiskIO.get("writeBytes");

		try {
			FileSystem[] fs = sigar.getFileSystemList();

			// A file system whose usage query fails is left out of the sum instead of aborting the
			// sample.
			for (int i = 0; i < fs.length; i++) {
				FileSystemUsage usage = null;
				try {
					usage = sigar.getFileSystemUsage(fs[i].getDirName());
				} catch (SigarException e) {
					continue;
				}
				currReadBytes += usage.getDiskReadBytes();
				currWriteBytes += usage.getDiskWriteBytes();
			}

			// Disk I / O Rate
			if (prevReadBytes != 0 && prevWriteBytes != 0) {
				readBytes = (currReadBytes - prevReadBytes) / ((currentTimeMillis - lastAccess) / 1000);
				writeBytes = (currWriteBytes - prevWriteBytes) / ((currentTimeMillis - lastAccess) / 1000);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			readBytes = 0;
			writeBytes = 0;
		} finally {
			prevDiskIO.put("readBytes", currReadBytes);
			prevDiskIO.put("writeBytes", currWriteBytes);

			cachedDiskIO.put("readBytes", readBytes);
			cachedDiskIO.put("writeBytes", writeBytes);
		}
	}
}
