/*
 * Exercises the install endpoints end to end: default settings per server type, port conflict
 * checks, creating, cloning, archiving, unpacking and deleting servers, and starting and stopping
 * a created web server. Every server a test creates lives under HOME/servers with an id and ports
 * derived from TestHome.OFFSET. Each is deleted again through the handler, in a finally block
 * where a server is started. Errors the handler throws are read by failure, which calls
 * RequestHandlerProxy directly and returns the message of the thrown exception.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.OFFSET;
import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.TestHome.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;
import argo.agent.common.reflection.RequestHandlerProxy;
import argo.node.agent.server.TestHome;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The installer jobs, through the stand-in bin/install.sh, on servers created for the test (ids and ports taken
 * from TestHome.OFFSET, so that homes side by side don't meet).
 */
public class InstallHandlerTest {

	private final String servers = HOME + "/servers";
	/**
	 * Tests use port up to port + 5, and checkServicePort uses port + 9 as a free port, so the
	 * block must stay clear of the home's own servers.
	 */
	private final int port = 18510 + OFFSET;

	/**
	 * A handler's exception arrives wrapped in InvocationTargetException, and its cause's message
	 * is returned. The AssertionError from fail is not caught, so a call that succeeds fails the
	 * test.
	 */
	private static String failure(String command, MessageMap param) throws Exception {
		try {
			RequestHandlerProxy.execute(command, new Object[] { param, null });
			fail(command + " should fail");
			return null;
		} catch (InvocationTargetException e) {
			return e.getCause().getMessage();
		}
	}

	/**
	 * The extra arguments are key/value pairs, and a trailing odd key is ignored by the i + 1
	 * bound. The secondary port is always port + 1.
	 */
	private MessageMap create(String type, String id, int port, String... more) throws Exception {
		MessageMap param = map("serverType", type, "serverId", id, "servicePort", "" + port, "runUser", "tester",
				"installRootPath", servers, "apacheEnginePath", HOME + "/modules/lena-web", "secondaryServerIp", "127.0.0.1",
				"secondaryServicePort", "" + (port + 1));
		for (int i = 0; i + 1 < more.length; i += 2) {
			param.putString(more[i], more[i + 1]);
		}
		return call("/install/createServer", param);
	}

	@Test
	public void defaults() throws Exception {
		// "A" and "T" are valid type codes with their own defaults, and "X" is rejected by an
		// exception.
		MessageMap web = call("/install/getInstallDefaultInfo", map("serverType", "A"));
		assertEquals(HOME + "/modules/lena-web", web.getString("apacheEnginePath"));
		assertEquals(servers, web.getString("installRootPath"));
		assertEquals(HOME.getPath(), web.getString("lenaHome"));
		MessageMap was = call("/install/getInstallDefaultInfo", map("serverType", "T"));
		assertEquals("default", was.getString("jvmRoute"));
		assertEquals(servers, was.getString("installRootPath"));
		assertEquals("Server Type is not valid", failure("/install/getInstallDefaultInfo", map("serverType", "X")));
	}

	@Test
	public void checkServicePort() throws Exception {
		// A port nobody uses is reported available, with portNumber -1.
		MessageMap free = call("/install/checkServicePort", map("serverType", "T", "servicePort", "" + (port + 9)));
		assertTrue(free.getBoolean("isAvailablePort"));
		assertEquals(-1, free.getInt("portNumber"));
		// was01's service port is registered (its env), ses01's too (session.conf primary.port), the agent's is in use
		assertEquals("AJP Port " + (17110 + OFFSET), check("T", 17110 + 71 + OFFSET));
		assertEquals("SERVICE Port " + (17118 + OFFSET), check("Z", 17118 + OFFSET));
		assertEquals("SERVICE Port " + TestHome.AGENT_PORT, check("A", TestHome.AGENT_PORT));
	}

	/**
	 * Asserts that the port is taken and returns the kind and number of the clash, for example
	 * "SERVICE Port 17118" plus OFFSET.
	 */
	private static String check(String type, int port) throws Exception {
		MessageMap reply = call("/install/checkServicePort", map("serverType", type, "servicePort", "" + port));
		assertFalse(reply.getBoolean("isAvailablePort"));
		return reply.getString("portType") + " " + reply.getInt("portNumber");
	}

	@Test
	public void createCloneMoveDelete() throws Exception {
		String id = "t" + OFFSET, copy = "c" + OFFSET, moved = "m" + OFFSET;
		MessageMap created = create("T", id, port, "jvmRoute", "route1");
		// The reply carries exitValue, RESULT and SERVER_ID. A new server gives "0 SUCCESS <id>".
		assertEquals("0 SUCCESS " + id, created.getInt("exitValue") + " " + created.getString("RESULT") + " " + created.getString("SERVER_ID"));
		assertEquals("{host=127.0.0.1, serverName=" + id + ", recovery=false, path=" + servers + "/" + id + ", port=" + port
				+ ", type=lena-se, version=1.0.0}", created.getMessageMap("serverMap").toString());
		String env = new String(Files.readAllBytes(new File(servers, id + "/env.sh").toPath()));
		// For port 18510 + OFFSET, env.sh must hold AJP_PORT=18439 + OFFSET.
		assertTrue(env, env.contains("SERVER_ID=" + id + "\n") && env.contains("AJP_PORT=" + (port - 71) + "\n"));
		assertTrue(new String(Files.readAllBytes(new File(servers, id + "/bin/setenv.sh").toPath())).contains("-DjvmRoute=route1 "));
		// Creating the same id again gives exitValue 1 and FAIL, not an exception.
		MessageMap again = create("T", id, port);
		assertEquals("1 FAIL Server " + id + " is already installed", again.getInt("exitValue") + " " + again.getString("RESULT")
				+ " " + again.getString("MESSAGE"));

		// The clone takes port + 4, and getServerMap finds it under type "T" but not under "E".
		MessageMap cloned = call("/install/cloneServer", map("serverType", "T", "serverId", id, "cloneServerId", copy,
				"cloneServicePort", "" + (port + 4)));
		assertEquals(port + 4, cloned.getMessageMap("serverMap").getInt("port"));
		assertEquals(servers + "/" + copy, call("/install/getServerMap", map("serverType", "T", "serverName", copy)).getString("path"));
		assertEquals("Install information doesn't exist", failure("/install/getServerMap", map("serverType", "E", "serverName", copy)));

		// compressServer returns a DiskFile rather than a MessageMap, so it is called through the
		// proxy directly.
		DiskFile archive = (DiskFile) RequestHandlerProxy.execute("/install/compressServer",
				new Object[] { map("serverType", "T", "serverId", copy, "cloneIsIncludeExternalSrc", "false") });
		// The archive is copied to a separate upload file because uncompressServer deletes the
		// file it is given, as the check on upload.exists() shows. The original is kept for
		// deleteTmpFile.
		File upload = File.createTempFile("upload", ".tmp");
		Files.copy(archive.getFile().toPath(), upload.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		MessageMap unpacked = call("/install/uncompressServer", map("serverType", "T", "cloneServerId", moved,
				"cloneServicePort", "" + (port + 5)), new DiskFile(archive.getOriginalFileName(), upload));
		assertEquals(servers + "/" + moved, unpacked.getMessageMap("serverMap").getString("path"));
		// The unpacked server's env.sh points CATALINA_HOME at its new folder.
		assertTrue(new String(Files.readAllBytes(new File(servers, moved + "/env.sh").toPath())).contains("CATALINA_HOME=" + servers + "/" + moved + "\n"));
		assertFalse(upload.exists());
		assertTrue(failure("/install/compressServer", map("serverType", "T", "serverId", "nosuch")).startsWith("Compress failed."));

		// the Manager removes the archive it fetched; its folder goes with it
		call("/install/deleteTmpFile", map("deleteTmpFilePath", archive.getFile().getPath()));
		assertFalse(archive.getFile().getParentFile().exists());
		// A path that starts in the installer's tmp folder but climbs out with ".." is refused.
		assertEquals("The file is not a temporary file.", failure("/install/deleteTmpFile",
				map("deleteTmpFilePath", HOME + "/tmp/lena-installer/../../etc/info/install-info.xml")));

		// Deleting each server removes its folder. Deleting one again then fails because its
		// install record is gone.
		for (String server : new String[] { id, copy, moved }) {
			assertEquals("SUCCESS", call("/install/deleteServer", map("serverType", "T", "serverName", server)).getString("RESULT"));
			assertFalse(new File(servers, server).exists());
		}
		assertEquals("Install information doesn't exist", failure("/install/deleteServer", map("serverType", "T", "serverName", id)));
		// Cloning a "Z" server is refused from the type alone.
		assertEquals("lena-session does not support cloning.", failure("/install/cloneServer", map("serverType", "Z")));
	}

	/** Servers made by the installer are listed, started and stopped like the others. */
	@Test
	public void createdServersRun() throws Exception {
		String web = "w" + OFFSET, ses = "s" + OFFSET;
		// The web server takes port + 2 and the session server port + 3.
		assertEquals("SUCCESS", create("A", web, port + 2).getString("RESULT"));
		assertEquals("SUCCESS", create("Z", ses, port + 3).getString("RESULT"));
		try {
			String list = call("/apacheServer/retrieveApacheServerList", map()).toString() + call("/zodiacServer/retrieveZodiacList", map());
			assertTrue(list, list.contains("id=" + web + ",") && list.contains("id=" + ses + ", port=" + (port + 3)));
			assertEquals("SUCC", call("/apacheServer/startApacheNonSslServer", map("serverName", web)).getString("result"));
			waitFor(web, "Started");
			// Deleting a running server does not throw. It answers with a MESSAGE asking for a
			// stop first.
			MessageMap running = call("/install/deleteServer", map("serverType", "A", "serverName", web));
			assertEquals("Server " + web + " is running; stop it first", running.getString("MESSAGE"));
			assertEquals("SUCC", call("/apacheServer/stopApacheServer", map("serverName", web)).getString("result"));
			waitFor(web, "Stopped");
		} finally {
			// If the test failed while the server ran, stop.sh is run directly before both deletes
			// so the home is left without these servers.
			new ProcessBuilder("bash", servers + "/" + web + "/stop.sh").start().waitFor();
			call("/install/deleteServer", map("serverType", "A", "serverName", web));
			call("/install/deleteServer", map("serverType", "Z", "serverName", ses));
		}
		assertFalse(new File(servers, web).exists() || new File(servers, ses).exists());
	}

	private static void waitFor(String web, String status) throws Exception {
		// Polls up to 100 times, 100 ms apart (about 10 s). The final assertion then reports the
		// last status if it never matched.
		for (int i = 0; i < 100 && !status.equals(call("/apacheServer/checkApacheServerStatus", map("serverName", web)).getString("status")); i++) {
			Thread.sleep(100);
		}
		assertEquals(status, call("/apacheServer/checkApacheServerStatus", map("serverName", web)).getString("status"));
	}
}
