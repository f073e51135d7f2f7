/*
 * Drives the /monitoring/diagnostics jobs for server was01 and checks their effects in two places:
 * the lines written to conf/advertiser.conf, and the values the Argo:type=ArgoDiagnosticsConf
 * MBean returns over JMX. The @After hook runs ServiceControlHandlerTest's stop after every test.
 * liveSettingsAndHang calls ServiceControlHandlerTest.start partway through, so the jobs are
 * checked both before and after that start. The hang check freezes the server process with SIGSTOP
 * and resumes it in a finally block.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.TestHome.map;
import static argo.node.agent.server.handler.ServiceControlHandlerTest.WAS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import argo.agent.common.message.MessageMap;
import argo.node.agent.server.jmx.JMXConnection;
import argo.node.agent.server.status.ProcessStatusManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.After;
import org.junit.Test;

/**
 * Diagnostics settings of was01: conf/advertiser.conf, and the running stand-in's Argo:type=ArgoDiagnosticsConf.
 */
public class DiagnosticsHandlerTest {

	/**
	 * Runs after each test, including liveSettingsAndHang, which starts was01 partway through.
	 */
	@After
	public void stop() throws Exception {
		new ServiceControlHandlerTest().stop();
	}

	/**
	 * Puts serverName was01 into the caller's own map, which keeps that key afterwards, then posts
	 * it to /monitoring/diagnostics/<job>.
	 */
	private static MessageMap diagnostics(String job, MessageMap param) throws Exception {
		param.putString("serverName", "was01");
		return call("/monitoring/diagnostics/" + job, param);
	}

	/** The stand-in's settings as its get operations give them. */
	private static String live() throws Exception {
		// Opens a new JMX connection on each call and closes it through try-with-resources. The
		// three getter results are joined in a fixed order: service control, request info, then
		// dbconn threshold. With all three empty the result reads {}{}{}.
		try (JMXConnector connector = JMXConnection.getConnection("was01")) {
			StringBuilder sb = new StringBuilder();
			for (String op : new String[] { "getServiceControlMap", "getDiagnosticsRequestInfoMap", "getDbconnControlThreshold" }) {
				sb.append(connector.getMBeanServerConnection().invoke(new ObjectName("Argo:type=ArgoDiagnosticsConf"), op, null, null));
			}
			return sb.toString();
		}
	}

	@Test
	public void settingsFile() throws Exception {
		// A regex-like value such as /busy$1\.html must reach the file unchanged; the asserts
		// below also check the order of neighbouring keys.
		MessageMap param = map("exceptionalUri", "/demo/export.do", "fakePageUrl", "/busy$1\\.html", "targetUri", "/demo/*",
				"serviceControlUrl", "/sorry.html", "pTargetUri", "/demo/peak/*", "peakControlUrl", "/peak.html");
		param.putInt("blockBulkDataCount", 5000);
		param.putInt("fakePagePoolLimit", 20);
		param.putInt("elapsedTimeLimit", 3000);
		assertEquals("success", diagnostics("setAllDiagnosticsConf", param).getString("result"));
		String conf = Files.readString(new File(WAS, "conf/advertiser.conf").toPath());
		// The diagnostics block must follow the server uuid line directly.
		assertTrue(conf, conf.contains("advertiser.server.uuid=-\n# Diagnostics settings"));
		assertTrue(conf, conf.contains("\nadvertiser.block.bulk.data.count=5000\nadvertiser.block.bulk.data.exceptional.uri=/demo/export.do\n"));
		assertTrue(conf, conf.contains("\nadvertiser.fake.page.return.url=/busy$1\\.html\n")); // taken as it is
		assertTrue(conf, conf.contains("\nadvertiser.service.control.elapsed.time.limit=3000\nadvertiser.service.control.return.url=/sorry.html\n"));
		assertTrue(conf, conf.contains("\nadvertiser.peak.control.target.url=/demo/peak/*\n")); // not in the file before: added
		// Calls call directly, because diagnostics() would reset serverName to was01; an unknown
		// server gives fail rather than an exception.
		param.putString("serverName", "was99");
		assertEquals("fail", call("/monitoring/diagnostics/setAllDiagnosticsConf", param).getString("result"));
	}

	@Test
	public void liveSettingsAndHang() throws Exception {
		// Up to the start call, was01 is not running: adding fails, clearing succeeds, and no hang
		// is reported.
		MessageMap services = new MessageMap();
		services.putMessageMap("serviceControlMap", new MessageMap());
		services.getMessageMap("serviceControlMap").putInt("/demo/slow.do", 3000);
		MessageMap timeout = new MessageMap();
		timeout.putLong("timeout", 2000);
		assertEquals("fail", diagnostics("addServiceControl", services).getString("result")); // stopped
		assertEquals("success", diagnostics("clearAllAction", new MessageMap()).getString("result")); // nothing to clear
		assertFalse(diagnostics("detectHang", timeout).getBoolean("result"));

		ServiceControlHandlerTest.start();
		assertEquals("success", diagnostics("addServiceControl", services).getString("result"));
		// Peak control is keyed by protocol and reads back as limit,releaseLimit, for example
		// HTTP/1.1=200,150. DB control is keyed by the part after name= and reads back as
		// threshold,waitTime, for example jdbc/demoDS=90,500.
		MessageMap peak = new MessageMap(), db = map("dbName", "name=jdbc/demoDS");
		peak.putInt("limit", 200);
		peak.putInt("releaseLimit", 150);
		peak.putString("protocol", "HTTP/1.1");
		MessageMap connectors = new MessageMap();
		connectors.putMessageMapList("connectorList", Arrays.asList(peak));
		assertEquals("success", diagnostics("addPeakControl", connectors).getString("result"));
		MessageMap dbconn = new MessageMap();
		dbconn.putInt("waitTime", 500);
		dbconn.putInt("dbconnControlThreshold", 90);
		dbconn.putMessageMapList("controledDbConnList", Arrays.asList(db));
		assertEquals("success", diagnostics("addDbconnControl", dbconn).getString("result"));
		assertEquals("{/demo/slow.do=3000}{HTTP/1.1=200,150}{jdbc/demoDS=90,500}", live());
		// A string where a number is expected makes the whole add request fail.
		services.getMessageMap("serviceControlMap").putString("/demo/x.do", "soon");
		assertEquals("fail", diagnostics("addServiceControl", services).getString("result"));
		assertEquals("success", diagnostics("clearAllAction", new MessageMap()).getString("result"));
		assertEquals("{}{}{}", live());

		// timeout is 2000 ms; detectHang returns false while the process still answers.
		assertFalse(diagnostics("detectHang", timeout).getBoolean("result"));
		long pid = ProcessStatusManager.getProcessStatus("was01").getPid();
		// SIGSTOP freezes the server JVM so it cannot answer within 2000 ms. This needs the kill
		// command on the host.
		new ProcessBuilder("kill", "-STOP", String.valueOf(pid)).start().waitFor();
		try {
			assertTrue(diagnostics("detectHang", timeout).getBoolean("result"));
		} finally {
			// Resumes the process even when the assert fails, otherwise was01 stays frozen for
			// whatever runs next.
			new ProcessBuilder("kill", "-CONT", String.valueOf(pid)).start().waitFor();
		}
	}
}
