/*
 * Checks the counter packs that the in-JVM agent sends over UDP. Setup binds a loopback socket on
 * a free port, points advertiser.server.port at it, and starts three servers through TestHome. A
 * daemon receiver then checks each datagram's NetCafe.JAVA prefix and queues the decoded Pack on
 * PACKS. Finally the agent's timer is restarted. Tests take packs through await, which drops
 * non-matching ones, so the tests share one stream. Teardown stops the timer, closes the socket,
 * which ends the receiver loop, and stops the servers.
 */
package argo.node.agent.server.counter;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.TestHome.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import argo.agent.common.env.Environment;
import argo.common.data.pack.ObjectPack;
import argo.common.data.pack.Pack;
import argo.common.data.pack.PerfCounterPack;
import argo.common.data.pack.TracePack;
import argo.common.data.value.DecimalValue;
import argo.common.data.value.FloatValue;
import argo.common.data.value.ListValue;
import argo.common.io.DataInputX;
import argo.common.util.DateUtil;
import argo.node.agent.server.NodeAgentServer;
import argo.node.agent.server.TestHome;
import argo.node.agent.server.counter.executor.ApplicationServerPerfCounterExecutor;
import argo.node.agent.server.counter.executor.CounterExecutor;
import argo.node.agent.server.counter.executor.WebServerPerfCounterExecutor;
import argo.node.agent.server.status.ProcessStatusManager;
import argo.node.agent.server.status.Status;
import argo.tie.net.NetCafe;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The counters the agent sends over UDP (advertiser.server.port pointed at a receiver here, which decodes them
 * as the Manager does) for the running stand-in web01 (with web.monitoring.host on loopback), was01 and ses01.
 */
public class CounterTest {

	/**
	 * Shared by all tests; await removes every pack it looks at, matched or not.
	 */
	private static final BlockingQueue<Pack> PACKS = new LinkedBlockingQueue<Pack>();
	/**
	 * web01 listens here; was01 uses 17110 + OFFSET in the object names below.
	 */
	private static final String WEB_PORT = "" + (17100 + TestHome.OFFSET);
	private static DatagramSocket udp;

	@BeforeClass
	public static void startServersAndCounters() throws Exception {
		// Port 0 lets the system pick a free port, which is then written into agent.conf.
		udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		// The append keeps earlier settings; loadProp makes the agent read the new port and web
		// monitoring host.
		Files.writeString(new File(HOME, "conf/agent.conf").toPath(), "advertiser.server.port=" + udp.getLocalPort()
				+ "\nweb.monitoring.host=127.0.0.1\n", StandardOpenOption.APPEND);
		NodeAgentServer.loadProp();
		// startServer waits up to 10 s for each server to be seen as NORMAL_RUNNING.
		for (String server : new String[] { "web01", "was01", "ses01" }) {
			TestHome.startServer(server);
		}
		Thread receiver = new Thread(() -> {
			// The buffer is reused for every datagram, so each one is copied to its received
			// length before decoding.
			byte[] buf = new byte[65536];
			while (!udp.isClosed()) {
				// Once udp is closed, receive throws and the loop condition ends the thread.
				try {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					udp.receive(packet);
					DataInputX in = new DataInputX(Arrays.copyOf(buf, packet.getLength()));
					assertArrayEquals(NetCafe.JAVA, in.read(NetCafe.JAVA.length));
					PACKS.add(in.readPack());
				} catch (Exception closed) {
				}
			}
		});
		receiver.setDaemon(true);
		receiver.start();
		// TestHome's -start already launched the timer, so this stops it and starts it again after
		// the reload.
		call("/agent/stopTimer", map());
		call("/agent/startTimer", map());
	}

	@AfterClass
	public static void stopAll() throws Exception {
		call("/agent/stopTimer", map());
		udp.close();
		for (String server : new String[] { "web01", "was01", "ses01" }) {
			TestHome.stopServer(server);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Pack> T await(Class<T> type, Predicate<T> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		for (Pack pack; System.currentTimeMillis() < end;) {
			pack = PACKS.poll(1, TimeUnit.SECONDS);
			if (type.isInstance(pack) && condition.test((T) pack)) {
				return (T) pack;
			}
		}
		throw new AssertionError("no such " + type.getSimpleName());
	}

	private static PerfCounterPack perf(String objName) throws Exception {
		return await(PerfCounterPack.class, p -> p.objName.equals(objName));
	}

	/**
	 * The value must be a DecimalValue; any other value type throws ClassCastException.
	 */
	private static long number(PerfCounterPack pack, String key) {
		return ((DecimalValue) pack.data.get(key)).value;
	}

	/**
	 * Only the status code is returned; a 404 is returned as a number, not thrown.
	 */
	private static int get(String path) throws Exception {
		return ((HttpURLConnection) new URL("http://127.0.0.1:" + WEB_PORT + path).openConnection()).getResponseCode();
	}

	@Test
	public void nodeCountersCarryTheMachineFigures() throws Exception {
		String uuid = System.getProperty("node.uuid");
		// The node's object name is the node.uuid system property, and its objHash must match
		// /agent/nodeHash.
		ObjectPack node = await(ObjectPack.class, p -> "node".equals(p.objType));
		assertEquals(uuid, node.objName);
		assertEquals(call("/agent/nodeHash", map()).getInt("objHash"), node.objHash);
		PerfCounterPack perf = perf(uuid);
		// CPU usage is a percentage, so it lies between 0 and 100.
		float cpu = ((FloatValue) perf.data.get("cpuUsage")).value;
		assertTrue(cpu >= 0 && cpu <= 100);
		assertTrue(number(perf, "usedMemory") > 0 && number(perf, "usedMemory") < number(perf, "totalMemory"));
		assertTrue(number(perf, "diskUsage") > 0 && number(perf, "diskUsage") < number(perf, "diskTotal"));
	}

	@Test
	public void webServerHeartbeatAndStatusCounters() throws Exception {
		// Web server objects are named /host/server/port.
		String objName = "/" + Environment.getHostName() + "/web01/" + WEB_PORT;
		assertEquals("web", await(ObjectPack.class, p -> objName.equals(p.objName)).objType);
		PerfCounterPack perf = perf(objName);
		assertEquals(50, number(perf, "maxThreads"));
		assertTrue(number(perf, "activeThreads") >= 1 && number(perf, "procUsedMemory") > 0);
		// startTime must be within 10 minutes of now.
		assertTrue(Math.abs(number(perf, "startTime") - System.currentTimeMillis()) < 600000);
		assertTrue(perf.data.get("wasInfos") instanceof ListValue);
		// the httpd processes' CPU moves with the requests they serve
		long end = System.currentTimeMillis() + 60000;
		// Sends rounds of 100 requests, waiting for a fresh pack after each round, until
		// procCpuUsage is nonzero or 60 s pass.
		while (((FloatValue) perf.data.get("procCpuUsage")).value == 0 && System.currentTimeMillis() < end) {
			for (int i = 0; i < 100; i++) {
				get("/index.html");
			}
			perf = perf(objName);
		}
		assertTrue(((FloatValue) perf.data.get("procCpuUsage")).value > 0);
	}

	@Test
	public void applicationAndSessionServerCounters() throws Exception {
		String host = "/" + Environment.getHostName();
		// was01's name ends with its port; ses01's name has no port.
		for (String objName : new String[] { host + "/was01/" + (17110 + TestHome.OFFSET), host + "/ses01" }) {
			PerfCounterPack perf = perf(objName);
			assertTrue(number(perf, "procUsedMemory") > 0 && number(perf, "procUsedMemory") < number(perf, "totalMemory"));
			assertTrue(((FloatValue) perf.data.get("procCpuUsage")).value >= 0);
		}
	}

	@Test
	public void traceLogLinesBecomeTracePacksAndTheLogIsEmptied() throws Exception {
		File log = new File(HOME, "servers/web01/logs/ntrace_web01.log_" + DateUtil.yyyymmdd());
		long before = System.currentTimeMillis();
		// The timestamped path keeps this trace apart from earlier requests; a 404 is still
		// logged.
		assertEquals(404, get("/traced-" + before));
		TracePack trace = await(TracePack.class, p -> p.url.equals("/traced-" + before));
		assertEquals("web", trace.objType);
		// lenaWTS may be up to 1 s earlier than the time taken before the request.
		assertTrue(trace.elapsedTime > 0 && trace.lenaWTS >= before - 1000 && trace.endTime >= trace.lenaWTS);
		// Waits up to 5 s for the agent to empty the trace log after reading it.
		for (int i = 0; i < 50 && log.length() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, log.length());
	}

	@Test
	public void traceLineWithoutElapsedTimeIsSentOnceAndTheLogEmptied() throws Exception {
		File log = new File(HOME, "servers/web01/logs/ntrace_web01.log_" + DateUtil.yyyymmdd());
		// A complete trace line with 2500 in the elapsed field; the second line written has "-"
		// there and must give elapsedTime 0.
		String good = "- 127.0.0.1 - - [2020-01-02 03:04:05 678] \"GET /good HTTP/1.1\" /good 200 5 2500 \"-\" - web01 - - \"-\" - - - -";
		Files.writeString(log.toPath(), good + "\n" + good.replace("/good", "/no-elapsed").replace(" 2500 ", " - ") + "\n",
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		try {
			TracePack trace = await(TracePack.class, p -> p.url.equals("/good"));
			assertEquals("web01", trace.instName);
			assertEquals(2500, trace.elapsedTime);
			// The expected end time is the logged timestamp parsed with the same pattern, plus 2.
			assertEquals(DateUtil.getTime("2020-01-02 03:04:05 678", "yyyy-MM-dd HH:mm:ss SSS") + 2, trace.endTime);
			assertEquals(0, await(TracePack.class, p -> p.url.equals("/no-elapsed")).elapsedTime);
			// the log is emptied, so the lines are not sent again on the next ticks
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
				Pack pack = PACKS.poll(1, TimeUnit.SECONDS);
				assertTrue(!(pack instanceof TracePack) || !((TracePack) pack).url.equals("/good"));
			}
			assertEquals(0, log.length());
		} finally {
			// Truncated in finally so later tests start from an empty log.
			Files.writeString(log.toPath(), "");
		}
	}

	@Test
	public void forwardedForListKeepsTheTraceFieldsInPlace() throws Exception {
		String path = "/forwarded-" + System.currentTimeMillis();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + WEB_PORT + path).openConnection();
		// A comma-separated list with a space in it must not shift the fields after it.
		connection.setRequestProperty("X-Forwarded-For", "10.0.0.1, 10.0.0.2");
		assertEquals(404, connection.getResponseCode());
		TracePack trace = await(TracePack.class, p -> p.url.equals(path));
		assertTrue(trace.elapsedTime > 0 && trace.endTime >= trace.lenaWTS);
	}

	/**
	 * Runs each executor once, synchronously, instead of waiting for the agent's timer.
	 */
	private static void tick(CounterExecutor... executors) {
		for (CounterExecutor executor : executors) {
			executor.run();
		}
	}

	@Test
	public void collectorsStartAgainWhenTheirServersRunAgain() throws Exception {
		BlockingQueue<Pack> queue = new LinkedBlockingQueue<Pack>();
		// Private executors write to their own queue, so packs from the agent's timer don't mix
		// in.
		CounterExecutor[] executors = { new WebServerPerfCounterExecutor(queue), new ApplicationServerPerfCounterExecutor(queue) };
		String[] servers = { "web01", "was01" };
		String host = "/" + Environment.getHostName();
		try {
			tick(executors);
			for (String server : servers) {
				TestHome.stopServer(server);
				// Waits up to 20 s for each server to leave NORMAL_RUNNING before the next tick.
				for (int i = 0; i < 100 && ProcessStatusManager.getProcessStatus(server).getStatus() == Status.NORMAL_RUNNING; i++) {
					Thread.sleep(200);
				}
			}
			// one tick sees the servers stopped and shuts their collectors down
			tick(executors);
			for (String server : servers) {
				TestHome.startServer(server);
			}
			tick(executors);
			// Drops packs sent before the restart, so the check below sees only new ones.
			queue.clear();
			// Gives the restarted collectors 5 s to send packs.
			Thread.sleep(5000);
			for (String objName : new String[] { host + "/web01/" + WEB_PORT, host + "/was01/" + (17110 + TestHome.OFFSET) }) {
				assertTrue(objName, queue.stream().anyMatch(p -> p instanceof PerfCounterPack && ((PerfCounterPack) p).objName.equals(objName)));
			}
		} finally {
			for (CounterExecutor executor : executors) {
				// Destroyed in finally so their collectors don't outlive the test.
				executor.destroy();
			}
		}
	}

	@Test
	public void stopTimerStopsTheCountersAndStartTimerResumesThem() throws Exception {
		call("/agent/stopTimer", map());
		// 2.5 s lets packs already in flight arrive before PACKS is cleared; the next 3 s must
		// bring none.
		Thread.sleep(2500);
		PACKS.clear();
		Thread.sleep(3000);
		assertNull(PACKS.poll());
		call("/agent/startTimer", map());
		PerfCounterPack perf = perf(System.getProperty("node.uuid"));
		// a new Sigar after the restart: the disk figures are read again
		assertTrue(number(perf, "diskTotal") > 0);
		perf("/" + Environment.getHostName() + "/web01/" + WEB_PORT);
	}
}
