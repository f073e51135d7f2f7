/*
 * Exercises the agent's /zodiacServer endpoints against the session server ses01. These cover
 * start, stop and status checks, reading and writing session.conf, and port lookups. They also
 * cover live status, sync and session-ownership queries after the test registers data over a
 * socket. Class setup skips every test unless the home directory exists and no process carries
 * -Dzodiac.name=ses01. After each test, ses01 is stopped and the test waits for the status pool to
 * stop reporting NORMAL_RUNNING. The port field ties the configuration assertions to the socket
 * the live test opens.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.TestHome.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import argo.agent.common.message.MessageMap;
import argo.agent.common.util.SystemUtil;
import argo.node.agent.server.TestHome;
import argo.node.agent.server.status.ProcessStatusManager;
import argo.node.agent.server.status.Status;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session server jobs on ses01 (the stand-in server in its session-server role).
 */
public class SessionServerHandlerTest {

	// Instance fields: the agent loads this package's classes while TestHome is still starting it
	private final MessageMap ses01 = map("serverName", "ses01");
	/**
	 * The expected primary_port of ses01. It is also the port the live test connects to, for
	 * example 17118 when OFFSET is 0.
	 */
	private final int port = 17118 + TestHome.OFFSET;

	@BeforeClass
	public static void noOtherSes01() {
		// The agent finds a session server by -Dzodiac.name alone, so another home's ses01 would answer
		Assume.assumeTrue(TestHome.HOME.isDirectory() && SystemUtil.getProcessID("-Dzodiac.name=ses01") < 0);
	}

	@After
	public void stopServer() throws Exception {
		TestHome.stopServer("ses01");
		// the agent's status pool sees the stop within its check interval
		for (int i = 0; i < 100 && ProcessStatusManager.getProcessStatus("ses01").getStatus() == Status.NORMAL_RUNNING; i++) {
			Thread.sleep(100);
		}
	}

	/** Starts ses01 through the agent and waits until it has written its pid file and the status pool sees it. */
	private MessageMap start() throws Exception {
		MessageMap reply = call("/zodiacServer/startZodiacServer", ses01);
		File dir = new File(TestHome.HOME, "servers/ses01");
		// Waits up to 300 × 100 ms, about 30 s, for both a .pid file in servers/ses01 and a
		// NORMAL_RUNNING status. The start reply is returned even if the wait times out.
		for (int i = 0; i < 300 && (dir.list((d, name) -> name.endsWith(".pid")).length == 0
				|| ProcessStatusManager.getProcessStatus("ses01").getStatus() != Status.NORMAL_RUNNING); i++) {
			Thread.sleep(100);
		}
		return reply;
	}

	@Test
	public void lifecycle() throws Exception {
		assertEquals("Stopped", call("/zodiacServer/checkZodiacServerStatus", ses01).getString("status"));
		// Stopping a stopped server fails with a message rather than a result.
		assertEquals("Server is already stopped.", call("/zodiacServer/stopZodiacServer", ses01).getString("failMessage"));
		assertEquals("SUCC", start().getString("result"));
		assertEquals("Started", call("/zodiacServer/checkZodiacServerStatus", ses01).getString("status"));
		// A second start while ses01 is running is refused.
		assertEquals("Server is already started.", call("/zodiacServer/startZodiacServer", ses01).getString("failMessage"));
		assertEquals("1.0.0", call("/zodiacServer/version", ses01).getString("version"));
		MessageMap stop = call("/zodiacServer/stopZodiacServer", ses01);
		assertEquals("SUCC", stop.getString("result"));
		// A successful stop carries a result and no failMessage.
		assertNull(stop.getString("failMessage"));
		assertEquals("Stopped", call("/zodiacServer/checkZodiacServerStatus", ses01).getString("status"));
	}

	@Test
	public void configuration() throws Exception {
		MessageMap read = call("/zodiacServer/readFileContents", ses01);
		assertEquals(TestHome.HOME + "/servers/ses01", read.getString("zodiacHome"));
		assertEquals(String.valueOf(port), read.getMessageMap("zodiacConfig").getString("primary_port"));
		assertEquals("127.0.0.1", read.getMessageMap("zodiacConfig").getString("manager_addr"));

		MessageMap write = map("serverName", "ses01");
		write.putMessageMap("zodiacConfig", map("primary_port", String.valueOf(port + 1), "manager_port", "16200"));
		assertNull(call("/zodiacServer/writeFileContents", write).getString("failMessage"));
		MessageMap config = call("/zodiacServer/readFileContents", ses01).getMessageMap("zodiacConfig");
		assertEquals(String.valueOf(port + 1), config.getString("primary_port"));
		assertEquals("16200", config.getString("manager_port"));
		assertEquals("127.0.0.1", config.getString("manager_addr"));

		List<MessageMap> servers = call("/zodiacServer/retrieveZodiacList", map()).getMessageMapList("serverList");
		// Only ses01 is listed, with the port just written.
		assertEquals(1, servers.size());
		assertEquals("ses01", servers.get(0).getString("id"));
		assertEquals(port + 1, servers.get(0).getInt("port"));
		MessageMap ports = call("/zodiacServer/retrievePortInfo", ses01);
		assertEquals(port + 1, ports.getInt("zodiacPort"));
		// A session server reports no HTTP port, which is 0 here.
		assertEquals(0, ports.getInt("httpPort"));
		// an application server keeps its session.conf under conf/
		assertEquals(port, call("/zodiacServer/retrievePortInfo", map("serverName", "ee01")).getInt("zodiacPort"));

		// Puts primary_port back to port, so later tests and the live test find the original
		// value.
		write.putMessageMap("zodiacConfig", map("primary_port", String.valueOf(port)));
		call("/zodiacServer/writeFileContents", write);
		// Other types keep session.conf under conf/, which was01 lacks (unless another job wrote one)
		new File(TestHome.HOME, "servers/was01/conf/session.conf").delete();
		assertTrue(call("/zodiacServer/readFileContents", map("serverName", "was01")).getString("failMessage")
				.endsWith("was01/conf/session.conf does not exist."));
	}

	@Test
	public void keyWithAnUnderscoreIsWrittenBackUnderItsName() throws Exception {
		// For ses01, session.conf sits in the server directory itself, not under conf/.
		File conf = new File(TestHome.HOME, "servers/ses01/session.conf");
		String text = Files.readString(conf.toPath());
		try {
			// Appends a key that really contains an underscore.
			Files.writeString(conf.toPath(), text + "log_dir=a\n");
			MessageMap write = map("serverName", "ses01");
			write.putMessageMap("zodiacConfig", map("log_dir", "b", "primary_port", String.valueOf(port)));
			assertNull(call("/zodiacServer/writeFileContents", write).getString("failMessage"));
			String written = Files.readString(conf.toPath());
			// log_dir keeps its underscore when written back, while primary_port is written as
			// primary.port.
			assertTrue(written, written.contains("log_dir=b") && !written.contains("log.dir") && written.contains("primary.port="));
		} finally {
			// Restores the original text even if an assertion fails.
			Files.writeString(conf.toPath(), text);
		}
	}

	@Test
	public void liveFigures() throws Exception {
		MessageMap session = map("serverName", "ses01", "sessionId", "S1", "argoServer", "was01");
		// Before ses01 runs, all three live endpoints refuse with the same message.
		assertEquals("Server is not running.", call("/zodiacServer/retrieveZodiacStatus", ses01).getString("failMessage"));
		assertEquals("Server is not running.", call("/zodiacServer/syncArgoServer", session).getString("failMessage"));
		assertEquals("Server is not running.", call("/zodiacServer/retrieveSessionPossessionList", session).getString("failMessage"));
		// Starts ses01 directly rather than through start(), so nothing waits for the pid file;
		// the socket connect follows at once.
		TestHome.startServer("ses01");
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
			// Registers was01 with host and port, puts two values on session S1, and sends a
			// backup of S1 from ses02.
			for (String request : new String[] { "hello was01 host=127.0.0.1,port=17110", "put S1 user=kim", "put S1 cart=3", "backup ses02 S1 user=lee" }) {
				out.println(request);
				in.readLine(); // the stand-in's reply
			}
			// Two puts on the same session count once: sessions=1.
			assertTrue(call("/zodiacServer/retrieveZodiacStatus", ses01).getString("status").contains("servers=1, sessions=1"));

			assertEquals("success", call("/zodiacServer/syncArgoServer", session).getString("result"));
			// The sync request for S1 arrives on the socket registered as was01.
			assertEquals("sync S1", in.readLine());
			session.putString("argoServer", "was02");
			// was02 never registered, so no status can be fetched for it.
			assertEquals("Fail to get status.", call("/zodiacServer/syncArgoServer", session).getString("failMessage"));

			MessageMap argo = call("/zodiacServer/retrieveConnArgoServerList", ses01).getMessageMapList("argoList").get(0);
			assertEquals("17110", argo.getString("port"));
			// The port comes from the hello line, and the session count comes from S1.
			assertEquals("1", argo.getString("sessions"));
			assertTrue(argo.getString("address").contains("127.0.0.1"));

			MessageMap owners = call("/zodiacServer/retrieveSessionPossessionList", session);
			List<MessageMap> primary = owners.getMessageMapList("primary");
			// One primary entry per put, two in all. The backup appears under slave keyed by
			// ses02, and the registering server appears under tomcat keyed by was01.
			assertEquals(2, primary.size());
			assertTrue(primary.toString().contains("{user=kim}") && primary.toString().contains("{cart=3}"));
			assertEquals("lee", owners.getMessageMapList("slave").get(0).getMessageMap("ses02").getString("user"));
			assertTrue(owners.getMessageMapList("tomcat").get(0).getMessageMap("was01").containsKey("lastAccess"));
			session.putString("serverType", "Z");
			session.putString("sessionId", "S2");
			owners = call("/zodiacServer/retrieveSessionPossessionList", session);
			// Session S2 was never put, so both lists are empty.
			assertEquals(0, owners.getMessageMapList("primary").size() + owners.getMessageMapList("slave").size());
		}
	}
}
