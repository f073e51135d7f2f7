package argo.agent.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.exception.RuntimeAgentException;
import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;
import argo.agent.common.protocol.AMPObject;
import argo.agent.common.reflection.RequestHandlerProxy;
import argo.agent.net.client.manager.NodeAgentManager;
import argo.node.agent.server.TestHome;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The agent (started by TestHome as -start does), called over the wire by the project's own client. */
public class AgentWireTest {

	/**
	 * Written by EchoFileHandler and read by the test. This works because the agent runs in the
	 * test's own JVM, as the pid assertion shows.
	 */
	static File kept;

	@BeforeClass
	public static void loadTestHandler() {
		assertTrue(TestHome.HOME.isDirectory());
		// Loading must happen before any test sends /test/echoFile, or that command has no
		// handler.
		RequestHandlerProxy.load("argo.agent.net");
	}

	private static MessageMap call(String command) {
		return NodeAgentManager.agentCall("127.0.0.1", TestHome.AGENT_PORT, command, new MessageMap());
	}

	@Test
	public void agentRequestsAnswerOverTheWire() {
		assertTrue(call("/agent/alive").getBoolean("agentAlive"));
		// The agent answers with this process's pid, so it runs inside the test JVM.
		assertEquals(ProcessHandle.current().pid(), call("/agent/pid").getLong("pid"));
		assertTrue(call("/agent/handlerSize").getInt("handlerSize") >= 11);
		// "memmoryUsage" is spelled as the reply key is; the value is a percentage.
		double memory = call("/agent/nodeStatus").getDouble("memmoryUsage");
		assertTrue(memory > 0 && memory <= 100);
		assertEquals(System.getProperty("os.name"), call("/nodeAgent/retrieveOsName").getString("osName"));
		// Both commands report the same object hash.
		assertEquals(call("/agent/nodeHash").getInt("objHash"), call("/agent/retrieveNodeInfo").getInt("objHash"));
		assertEquals("1.0.0", call("/agent/version").getString("version"));
	}

	@Test
	public void unknownCommandFailsAndAgentStaysUsable() {
		try {
			call("/agent/noSuchCommand");
			// Reached only if the unknown command returned normally instead of throwing.
			fail();
		} catch (RuntimeAgentException e) {
			assertTrue(e.getMessage().contains("/agent/noSuchCommand"));
		}
		assertTrue(call("/agent/alive").getBoolean("agentAlive"));
	}

	@Test
	public void filesGoBothWays() throws Exception {
		File upload = File.createTempFile("upload", ".txt");
		Files.write(upload.toPath(), "hello agent".getBytes());
		File downloads = Files.createTempDirectory("downloads").toFile();

		// The parameters go first and the upload after them. A file the agent returns is saved
		// under downloads and comes back as a DiskFile.
		Object reply = NodeAgentManager.agentCall("127.0.0.1", TestHome.AGENT_PORT, "/test/echoFile",
				Arrays.<AMPObject>asList(new MessageMap(), new DiskFile("a.txt", upload)), downloads);
		assertEquals("hello agent", new String(Files.readAllBytes(((DiskFile) reply).getFile().toPath())));
		// With no "keep" key, the handler renamed the upload, and kept points at that renamed
		// file, which still exists.
		assertTrue("an upload the handler kept stays", kept.exists());

		MessageMap param = new MessageMap();
		// Only the key's presence matters, since the handler checks containsKey. With the key set,
		// even to false, the upload is not renamed and the agent deletes it after the call.
		param.putBoolean("keep", false);
		NodeAgentManager.agentCall("127.0.0.1", TestHome.AGENT_PORT, "/test/echoFile",
				Arrays.<AMPObject>asList(param, new DiskFile("b.txt", upload)), downloads);
		assertFalse("an upload the handler did not keep is deleted", kept.exists());
	}

	@Test
	public void missingFileIsAnsweredWithNoContent() {
		MessageMap param = new MessageMap();
		param.putString("serverName", "was01");
		param.putString("downloadFileName", "was01_no_such_tdump");
		// With no file to send, agentCall returns null and needs no download directory.
		assertNull(NodeAgentManager.agentCall("127.0.0.1", TestHome.AGENT_PORT, "/monitoring/downloadThreadDump",
				Arrays.<AMPObject>asList(param), null));
		assertTrue(call("/agent/alive").getBoolean("agentAlive"));
	}

	/** A handler of this test: keeps the upload (renamed) unless told not to, and sends it back. */
	public static class EchoFileHandler {
		@RequestHandler("/test/echoFile")
		public DiskFile echo(MessageMap param, DiskFile upload) throws Exception {
			// The reply goes out from a separate copy, since the upload itself may be renamed or
			// deleted.
			File copy = File.createTempFile("echo", ".txt");
			Files.copy(upload.getFile().toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			kept = upload.getFile();
			if (!param.containsKey("keep")) {
				File dest = File.createTempFile("kept", ".txt");
				upload.renameTo(dest);
				kept = dest;
			}
			// The reply carries the upload's original name with the copy's content.
			return new DiskFile(upload.getOriginalFileName(), copy);
		}
	}
}
