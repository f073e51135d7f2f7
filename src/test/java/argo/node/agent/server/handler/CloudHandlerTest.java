/*
 * Tests /cloud/retrieveCloudInfo against a local metadata service, run as a separate Java process
 * from stubs/cloud/MetadataStandIn.java. The class setup reads the process's first output line as
 * the service URL. Each test points the agent at a URL by appending aws.metadata.url to agent.conf
 * and reloading Environment before the call. The retrieve helper also checks that osName matches
 * the JVM's os.name in every reply.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import argo.agent.common.env.Environment;
import argo.agent.common.message.MessageMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The metadata service is stubs/cloud/MetadataStandIn.java on loopback, set as agent.conf's aws.metadata.url. */
public class CloudHandlerTest {

	private static Process standIn;
	private static String url;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// A .java file given to the java launcher runs in single-file source mode; the launcher
		// comes from the running JVM's java.home.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/cloud/MetadataStandIn.java").start();
		// Blocks until the service prints its address, and the assertion below requires a loopback
		// URL.
		url = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		assertTrue(url, url.startsWith("http://127.0.0.1:"));
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
	}

	private static MessageMap retrieve(String metadataUrl, boolean checkAwsInfo) throws Exception {
		File conf = new File(HOME, "conf/agent.conf");
		// Each retrieve appends another aws.metadata.url line, so agent.conf grows by one entry
		// per call.
		Files.writeString(conf.toPath(), "\naws.metadata.url=" + metadataUrl + "\n", StandardOpenOption.APPEND);
		Environment.load(conf.getPath());
		MessageMap param = new MessageMap();
		param.putBoolean("checkAwsInfo", checkAwsInfo);
		MessageMap reply = call("/cloud/retrieveCloudInfo", param);
		assertEquals(System.getProperty("os.name"), reply.getString("osName"));
		return reply;
	}

	@Test
	public void osNameOnlyWithoutAwsCheck() throws Exception {
		MessageMap reply = retrieve(url, false);
		// With checkAwsInfo false, success is false and both cloud fields are absent.
		assertFalse(reply.getBoolean("success"));
		assertNull(reply.getString("cloudProvider"));
		assertNull(reply.getString("instanceId"));
	}

	@Test
	public void instanceIdFromTheMetadataService() throws Exception {
		MessageMap reply = retrieve(url, true);
		assertTrue(reply.getBoolean("success"));
		assertEquals("AWS", reply.getString("cloudProvider"));
		// The id is i- followed by 17 lowercase hex digits.
		assertTrue(reply.getString("instanceId"), reply.getString("instanceId").matches("i-[0-9a-f]{17}"));
	}

	@Test
	public void notAwsWhenNoIdComesBack() throws Exception {
		int closedPort;
		// Binding port 0 takes a free port, and closing the socket at the end of the try leaves a
		// port with nothing listening.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Two failing cases: a URL for the ami-id key instead of instance-id, and a port with
		// nothing listening.
		for (String noId : new String[] { url.replace("instance-id", "ami-id"), "http://127.0.0.1:" + closedPort + "/latest/meta-data/instance-id" }) {
			MessageMap reply = retrieve(noId, true);
			assertFalse(noId, reply.getBoolean("success"));
			// A failed check gives empty strings, where the unchecked case gave nulls.
			assertEquals("", reply.getString("cloudProvider"));
			assertEquals("", reply.getString("instanceId"));
		}
	}
}
