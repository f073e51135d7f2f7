/*
 * Tests the /monitoring and /manager handlers that read and rewrite configuration files in the
 * test home. Before each test the six files in FILES are copied under tmp/ConfigHandlerTest. After
 * each test the copies are put back over the home, the folder is deleted and agent.conf is loaded
 * into Environment again, because saveAgentConf changes the loaded properties. was01 is started
 * inside one test and stopped after the class.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.TestHome.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import argo.agent.common.env.Environment;
import argo.agent.common.message.MessageMap;
import argo.agent.common.util.HashUtil;
import argo.node.agent.server.TestHome;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The running server's monitoring config (its -Dlena.config file) and the Manager's address in agent.conf,
 * the application servers' advertiser.conf, ses01's session.conf and web01's eum.properties. The files
 * are put back after each test.
 */
public class ConfigHandlerTest {

	/**
	 * Paths are relative to HOME, and each copy uses the same relative path under SAVED, so
	 * copyDirectory in restore puts every file back where it came from.
	 */
	private static final String[] FILES = { "conf/agent.conf", "servers/was01/conf/advertiser.conf", "servers/ee01/conf/advertiser.conf",
			"servers/ses01/session.conf", "servers/web01/conf/extra/eum/eum.properties", "servers/was01/conf/monitoring-agent.conf" };
	private static final File SAVED = new File(HOME, "tmp/ConfigHandlerTest");

	@Before
	public void save() throws Exception {
		for (String file : FILES) {
			FileUtils.copyFile(new File(HOME, file), new File(SAVED, file));
		}
	}

	@After
	public void restore() throws Exception {
		// Copying the SAVED tree over HOME overwrites only the saved files and leaves every other
		// file in place.
		FileUtils.copyDirectory(SAVED, HOME);
		FileUtils.deleteDirectory(SAVED);
		// Reloading keeps properties changed by one test from carrying into the next.
		Environment.load(HOME + "/conf/agent.conf");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		TestHome.stopServer("was01");
	}

	private static String read(String path) throws Exception {
		// Read as UTF-8 bytes so the comparisons see the exact text, line endings included.
		return new String(Files.readAllBytes(new File(HOME, path).toPath()), "UTF-8");
	}

	@Test
	public void monitoringConfigOfTheRunningServer() throws Exception {
		// Before the start, the config is refused because it needs a running server.
		assertEquals("Server is not running.", call("/monitoring/retrieveConfig", map("serverName", "was01")).getString("failMessage"));
		TestHome.startServer("was01");
		assertTrue(call("/monitoring/retrieveConfig", map("serverName", "was01")).getString("agentConfig").contains("\nagent.enabled=true\n"));
		// The config is sent with CRLF line endings.
		MessageMap reply = call("/monitoring/saveConfig", map("serverName", "was01", "agentConfig", "agent.enabled=false\r\nprofile.sql=false\r\n"));
		assertEquals("{result=Success}", reply.toString());
		// Saving turns CRLF into LF, both in the file and in what retrieveConfig returns.
		assertEquals("agent.enabled=false\nprofile.sql=false\n", read("servers/was01/conf/monitoring-agent.conf"));
		assertEquals("agent.enabled=false\nprofile.sql=false\n", call("/monitoring/retrieveConfig", map("serverName", "was01")).getString("agentConfig"));
		File conf = new File(HOME, "servers/was01/conf/monitoring-agent.conf");
		assertTrue(conf.delete() && conf.mkdir()); // a folder: the write fails
		// When the write fails, the reply has no result key.
		assertFalse(call("/monitoring/saveConfig", map("serverName", "was01", "agentConfig", "x=1")).containsKey("result"));
		// Removes the folder; restore then copies the saved file back to this path.
		conf.delete();
		// ee01 is not running.
		assertEquals("Server is not running.", call("/monitoring/saveConfig", map("serverName", "ee01", "agentConfig", "x=1")).getString("failMessage"));
	}

	@Test
	public void managerAddress() throws Exception {
		MessageMap reply = call("/manager/saveAgentConf", map("managerIp", "127.0.0.1", "dataUdpPort", "16199", "managerHttpPort", "8099", "managerUUID", "m-1"));
		// objHash is the hash of the node.uuid system property.
		assertEquals(HashUtil.hash(System.getProperty("node.uuid")), reply.getInt("objHash"));
		assertTrue(read("conf/agent.conf").contains("advertiser.server.port=16199\n"));
		assertTrue(read("conf/agent.conf").contains("advertiser.server.uuid=m-1\n"));
		assertEquals("8099", Environment.getProperty("advertiser.server.httpPort")); // reloaded
		for (String server : new String[] { "was01", "ee01" }) {
			// saveAgentConf also writes the same port and uuid into the advertiser.conf of was01
			// and ee01 and into ses01's session.conf.
			assertTrue(read("servers/" + server + "/conf/advertiser.conf").contains("advertiser.server.port=16199\nadvertiser.server.uuid=m-1\n"));
		}
		assertTrue(read("servers/ses01/session.conf").contains("manager.port=16199\n"));

		assertEquals("{result=Success}", call("/manager/saveAdvertiserConf", map("serverName", "ee01", "managerIp", "localhost", "dataUdpPort", "16198")).toString());
		assertTrue(read("servers/ee01/conf/advertiser.conf").contains("advertiser.server.addr=localhost\nadvertiser.server.port=16198\n"));
		// session.conf is cut down to one primary.port line first, so the result shows exactly the
		// two manager lines written after it.
		FileUtils.writeStringToFile(new File(HOME, "servers/ses01/session.conf"), "primary.port=1\n", "UTF-8");
		assertEquals("{result=Success}", call("/manager/saveSessionConf", map("serverName", "ses01", "managerIp", "localhost", "dataUdpPort", "16197")).toString());
		assertEquals("primary.port=1\nmanager.addr=localhost\nmanager.port=16197\n", read("servers/ses01/session.conf"));
		// With serverType A, the collector address and UDP port go into web01's eum.properties.
		assertEquals("{result=Success}", call("/manager/saveE2EConf", map("serverName", "web01", "serverType", "A", "managerIp", "127.0.0.1", "dataUdpPort", "16196")).toString());
		assertTrue(read("servers/web01/conf/extra/eum/eum.properties").contains("net_collector_ip=127.0.0.1\nnet_collector_udp_port=16196\n"));
		assertEquals("lena-cloud", call("/manager/retrieveAgentType", map()).getString("type"));

		// mistakes: a value with a line break, a server type with no E2E file, a server with no advertiser.conf
		assertTrue(call("/manager/saveAgentConf", map("managerIp", "127.0.0.1\nx=1", "dataUdpPort", "1")).getString("failMessage").contains("line breaks"));
		// An unknown serverType is refused.
		assertEquals("Not supported this server type.", call("/manager/saveE2EConf", map("serverName", "web01", "serverType", "T")).getString("failMessage"));
		// web01 has no advertiser.conf.
		assertTrue(call("/manager/saveAdvertiserConf", map("serverName", "web01", "managerIp", "127.0.0.1", "dataUdpPort", "1")).containsKey("failMessage"));
		// The address containing a line break was refused, so agent.conf still holds the address
		// saved earlier.
		assertTrue(read("conf/agent.conf").contains("advertiser.server.address=127.0.0.1\n"));
	}
}
