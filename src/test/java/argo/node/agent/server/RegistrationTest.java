/*
 * Tests the node agent registering with a Manager and unregistering from it, against two Manager
 * processes started once for the class and a port where nothing is started. Class setup appends
 * short retry intervals to the shared home's agent.conf and reloads the properties, then launches
 * a master and a slave and waits until each prints "serving". Each test either spawns a separate
 * agent JVM and reads its output file, or calls NodeAgentServer's static registration methods in
 * this JVM. Output files are polled through await, because the child processes write them while
 * the tests run.
 */
package argo.node.agent.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import argo.agent.common.util.HashUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Registration with the Manager on -start -autoReg and unregistration on -stop -unReg, against two stand-in
 * Managers (stubs/manager serve) on loopback: a master (user admin) and a slave (user guest, not ready for its
 * first two calls).
 */
public class RegistrationTest {

	/**
	 * Ports follow TestHome.OFFSET so test JVMs running side by side don't collide. Each Manager
	 * gets its port and the next one, so SLAVE is two above MASTER and DEAD is four above. With
	 * OFFSET 40 that gives 16040, 16042 and 16044.
	 */
	private static final int MASTER = 16000 + TestHome.OFFSET, SLAVE = MASTER + 2, DEAD = MASTER + 4;
	private static final String JAVA = System.getProperty("java.home") + "/bin/java";
	/**
	 * Every process launched through start is kept here, including agents started by tests, so
	 * stopAll can destroy them all.
	 */
	private static final List<Process> PROCESSES = new ArrayList<Process>();
	private static File masterOut, slaveOut;

	@BeforeClass
	public static void startManagers() throws Exception {
		// Appending keeps what TestHome already configured, and the 200 ms intervals keep retry
		// loops short; loadProp rereads the file so the values apply in this JVM.
		Files.writeString(new File(TestHome.HOME, "conf/agent.conf").toPath(),
				"openApi.reg.retryInterval=200\nopenApi.unreg.retryInterval=200\n", StandardOpenOption.APPEND);
		NodeAgentServer.loadProp();
		masterOut = File.createTempFile("master", ".out");
		slaveOut = File.createTempFile("slave", ".out");
		// The java launcher runs the .java source directly; UTF-8 lets the master log non-ASCII
		// JSON that Files.readString decodes as UTF-8.
		start(masterOut, JAVA, "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "stubs/manager/StandInManager.java", "serve",
				"" + MASTER, "" + (MASTER + 1));
		start(slaveOut, JAVA, "-cp", System.getProperty("java.class.path"), "stubs/manager/StandInManager.java", "serve",
				"" + SLAVE, "" + (SLAVE + 1), "-user", "guest", "-notReady", "2");
		// No test may run before both Managers accept connections.
		await(masterOut, "serving");
		await(slaveOut, "serving");
	}

	@AfterClass
	public static void stopAll() {
		for (Process process : PROCESSES) {
			process.destroy();
		}
	}

	private static Process start(File out, String... command) throws Exception {
		// stderr is merged into the same file, so await also sees error output and its failure
		// message shows it.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		PROCESSES.add(process);
		return process;
	}

	/**
	 * Polls up to 600 times, 100 ms apart (about 60 s), and returns the whole file at that moment,
	 * so callers can check earlier lines as well.
	 */
	private static String await(File out, String text) throws Exception {
		for (int i = 0; i < 600; i++) {
			String content = Files.readString(out.toPath());
			if (content.contains(text)) {
				return content;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no '" + text + "' in " + out + ":\n" + Files.readString(out.toPath()));
	}

	/**
	 * registToManager reads a 12-slot array; only the manager list (0) and retry timeout (4) are
	 * set, and slot 1 carries the node group name.
	 */
	private static String[] regist(String managerInfo, String retryTimeout) {
		String[] param = new String[12];
		param[0] = managerInfo;
		param[4] = retryTimeout;
		return param;
	}

	@Test
	public void startRegistersAndStopUnregisters() throws Exception {
		// A separate home keeps the spawned agent's files apart from the in-JVM agent's. Its conf
		// points advertiser.server.port at MASTER+1, where the master receives UDP counters.
		File home = Files.createTempDirectory("lena-home-reg").toFile();
		assertEquals(0, new ProcessBuilder("bash", "stubs/make-home.sh", home.getPath(), "" + TestHome.OFFSET).start().waitFor());
		new File(home, "conf").mkdir();
		Files.writeString(new File(home, "conf/agent.conf").toPath(), Files.readString(new File(TestHome.HOME, "conf/agent.conf")
				.toPath()) + "advertiser.server.port=" + (MASTER + 1) + "\n");
		// Ten above AGENT_PORT, so it does not clash with the agent TestHome already runs.
		String port = "" + (TestHome.AGENT_PORT + 10);
		// the agent's classpath without the test classes, which its handler scan would load
		String classPath = System.getProperty("java.class.path").replaceAll("[^" + File.pathSeparator + "]*test-classes/?", "");
		List<String> java = Arrays.asList(JAVA, "-Dlena.home=" + home, "-Djava.library.path=/usr/lib/jni", "-cp", classPath,
				NodeAgentServer.class.getName());
		File agentOut = new File(home, "agent.out"), stopOut = new File(home, "stop.out");
		List<String> startArgs = new ArrayList<String>(java);
		startArgs.addAll(Arrays.asList("-start", port, "-autoReg", "127.0.0.1:" + MASTER, "-ng", "group1", "-nm", "node1"));
		Process agent = start(agentOut, startArgs.toArray(new String[0]));
		// The agent prints its registration report once the master accepts it.
		String log = await(agentOut, "result : registered");
		assertTrue(log, log.contains("==== Node Regist Result") && log.contains("nodeGroupName : group1")
				&& log.contains("nodeName : node1") && log.contains("nodeType : All") && log.contains("nodePort : " + port));
		// Kept for the final check that the counters arrived under the node's hash.
		String packs = await(masterOut, "UDP Object node");

		// a licence file that no key decodes has no type, so -force keeps it
		File license = new File(home, "license/license.xml");
		license.getParentFile().mkdir();
		Files.writeString(license.toPath(), "<license><type>Manager</type></license>");
		List<String> stopArgs = new ArrayList<String>(java);
		stopArgs.addAll(Arrays.asList("-stop", port, "-unReg", "127.0.0.1:" + MASTER, "-force", "-stopServer"));
		// -stopServer also ends the agent JVM, which must exit within 30 s further down.
		assertEquals(0, start(stopOut, stopArgs.toArray(new String[0])).waitFor());
		String stop = Files.readString(stopOut.toPath());
		assertTrue(stop, stop.contains("==== Node Unregist Result") && stop.contains("force : Y")
				&& stop.contains("deleteFiles : N") && stop.contains("stopServer : Y") && stop.contains("LENA Agent is stopped normally."));
		assertTrue(license.exists());
		// The hash used in the master's REST path is HashUtil.hash of the node-uuid.info contents.
		int nodeHash = HashUtil.hash(Files.readString(new File(home, "etc/info/node-uuid.info").toPath()));
		await(masterOut, "HTTP DELETE /lena/rest/nodes/" + nodeHash + " -> 200");
		assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
		stopArgs = new ArrayList<String>(java);
		stopArgs.addAll(Arrays.asList("-stop", port)); // no agent on the port now
		// Redirecting to stopOut again truncates it, so the check below reads only this run's
		// output.
		assertEquals(0, start(stopOut, stopArgs.toArray(new String[0])).waitFor());
		assertTrue(Files.readString(stopOut.toPath()).contains("LENA Agent is Not Started."));
		// the agent's node counters reached the Manager under the same hash
		assertTrue(packs, packs.contains(" " + nodeHash + " "));
	}

	@Test
	public void slaveIsTriedAfterMasterAndKeyIsTheDigestOfItsUser() throws Exception {
		// DEAD is tried first and fails. The slave entry carries the user guest, and the slave
		// answers 404 for its first two calls before registration succeeds.
		assertTrue(NodeAgentServer.registToManager(regist("127.0.0.1:" + DEAD + ",127.0.0.1:" + SLAVE + ":guest:x", "3000"), 1));
		String slave = await(slaveOut, "-> 200");
		// indexOf before lastIndexOf proves at least two separate 404s, both before the 200.
		assertTrue(slave, slave.indexOf("-> 404") < slave.lastIndexOf("-> 404") && slave.lastIndexOf("-> 404") < slave.indexOf("-> 200"));
		// admin's key is wrong for the slave
		assertFalse(NodeAgentServer.registToManager(regist("127.0.0.1:" + SLAVE, "3000"), 1));
		// The refusal shows in the slave's log as a 403.
		await(slaveOut, "-> 403");
	}

	@Test
	public void namesThatAreNotAsciiReachTheManagerAsGiven() throws Exception {
		String[] param = regist("127.0.0.1:" + MASTER, "3000");
		// A group name with non-ASCII characters must reach the master unchanged in the JSON body.
		param[1] = "\uadf8\ub8f9-1";
		assertTrue(NodeAgentServer.registToManager(param, 1));
		await(masterOut, "\"nodeGroupName\":\"\uadf8\ub8f9-1\"");
	}

	@Test
	public void unreachableManagerFailsAfterTheRetryTimeout() {
		// Registration and unregistration each wait out a 600 ms retry timeout against DEAD, so
		// together they take at least 1200 ms.
		long start = System.currentTimeMillis();
		assertFalse(NodeAgentServer.registToManager(regist("127.0.0.1:" + DEAD, "600"), 1));
		assertFalse(NodeAgentServer.unregistFromManager(NodeAgentServer.parseUnregistInfo(
				new String[] { "-stop", "-unReg", "127.0.0.1:" + DEAD, "-retryTimout", "600" })));
		assertTrue(System.currentTimeMillis() - start >= 1200);
	}

	@Test
	public void nonNumberRetryTimeoutIsRefused() {
		// System.out is captured to read what main prints before it throws, and restored in
		// finally even when the assertion fails.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			assertThrows(NumberFormatException.class, () -> NodeAgentServer.main(
					new String[] { "-start", "-autoReg", "127.0.0.1:" + DEAD, "-retryTimout", "abc" }));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("'-rt' option must be valid number."));
	}
}
