/*
 * Exercises the agent's service-control endpoints, which create, update, delete and read
 * access-filter valve rules on was01, and the endpoint that gathers its access-filter log. Class
 * setup copies a fixed server.xml from the stubs tree over was01's and reads demo.xml into a
 * field, and class teardown writes files back. After each test, was01 is stopped and the test
 * waits until the status pool drops its pid. Rule requests go through rule(), and live() reads the
 * running server's valve MBeans over JMX. The stopped-server test checks only the XML files, while
 * the running test writes a rule first so that was01 loads it at boot.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.TestHome.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import argo.agent.common.message.MessageMap;
import argo.node.agent.server.TestHome;
import argo.node.agent.server.jmx.JMXConnection;
import argo.node.agent.server.status.ProcessStatusManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Access-filter valve rules and their log on was01, stopped (files only) and running (files and the stand-in's
 * Engine, web module and valve MBeans).
 */
public class ServiceControlHandlerTest {

	static final File WAS = new File(HOME, "servers/was01");
	static final File SERVER_XML = new File(WAS, "conf/server.xml"), DEMO_XML = new File(WAS, "conf/Catalina/localhost/demo.xml");
	/**
	 * Holds demo.xml's bytes as read by pristineFiles.
	 */
	private static byte[] demo;

	@BeforeClass
	public static void pristineFiles() throws Exception {
		// Gives every run the same server.xml whatever earlier runs wrote. REPLACE_EXISTING is
		// needed because the target already exists.
		Files.copy(new File("stubs/lena-home/servers/was01/conf/server.xml").toPath(), SERVER_XML.toPath(), StandardCopyOption.REPLACE_EXISTING);
		demo = Files.readAllBytes(DEMO_XML.toPath());
	}

	@AfterClass
	public static void restoreFiles() throws Exception {
		// Copies server.xml from the stubs tree again, so rules written by the tests do not stay
		// in was01's configuration.
		pristineFiles();
		Files.write(DEMO_XML.toPath(), demo);
	}

	/** Stops was01 and waits until the agent's status pool no longer knows its pid (the file-only branches). */
	@After
	public void stop() throws Exception {
		TestHome.stopServer("was01");
		// Polls at most 100 times, 100 ms apart, which is about 10 s. A negative pid means the
		// pool no longer knows was01, and the loop also ends at the limit while the server is
		// still known.
		for (int i = 0; i < 100 && ProcessStatusManager.getProcessStatus("was01").getPid() >= 0; i++) {
			Thread.sleep(100);
		}
	}

	/** Starts was01 and waits until the agent reaches it over JMX (the first attach starts its JMX agent). */
	static void start() throws Exception {
		TestHome.startServer("was01");
		// Tries up to 50 connections, 200 ms apart. If none succeeds, the method returns without
		// throwing, and the test's own assertions then fail.
		for (int i = 0; i < 50; i++) {
			JMXConnector connector = JMXConnection.getConnection("was01", 5000);
			if (connector != null) {
				// The connector is closed at once because only reachability is checked here.
				connector.close();
				return;
			}
			Thread.sleep(200);
		}
	}

	static MessageMap rule(String command, String level, String id, String... more) throws Exception {
		// The extra arguments are key/value pairs, as at each call site. The three fixed keys are
		// put afterwards, so they replace any same key given in more.
		MessageMap param = map(more);
		param.putString("serverName", "was01");
		param.putString("level", level);
		param.putString("svcCtrlRuleId", id);
		// A reply whose toString is "{}" is what every test treats as success; failures carry
		// failMessage.
		return call("/serviceControl/" + command, param);
	}

	/** The live valves of the server: rule id -> "ObjectName attribute" */
	static String live(String attribute) throws Exception {
		// A TreeMap keyed by rule id makes the string order stable, for example R1, R2, R3,
		// whatever order queryNames returns.
		TreeMap<Object, String> valves = new TreeMap<>();
		try (JMXConnector connector = JMXConnection.getConnection("was01")) {
			MBeanServerConnection mbsc = connector.getMBeanServerConnection();
			for (ObjectName name : mbsc.queryNames(new ObjectName("Catalina:type=Valve,*"), null)) {
				// Drops the first 11 characters of the key list, which the expected strings show
				// to be "type=Valve,". For example, "type=Valve,seq=1,name=AccessFilterValve"
				// becomes "seq=1,name=AccessFilterValve".
				valves.put(mbsc.getAttribute(name, "svcCtrlRuleId"), name.getKeyPropertyListString().substring(11) + " "
						+ mbsc.getAttribute(name, attribute));
			}
		}
		return valves.toString();
	}

	@Test
	public void rulesInTheFilesOfAStoppedServer() throws Exception {
		assertEquals("{}", rule("createValve", "S", "R1", "denyIp", "10.0.0.1", "startDate", "20200101000000", "endDate", "00",
				"className", "x.Other").toString());
		// Level A writes to the context file chosen by contextRoot, here demo.xml. A startDate of
		// "00" leaves the attribute out.
		assertEquals("{}", rule("createValve", "A", "R2", "contextRoot", "/demo", "allowIp", "127.0.0.1", "startDate", "00").toString());
		String server = Files.readString(SERVER_XML.toPath());
		assertTrue(server, server.contains("<Valve className=\"argo.server.valves.AccessFilterValve\" denyIp=\"10.0.0.1\" "
				+ "startDate=\"20200101000000\" svcCtrlRuleId=\"R1\"/></Engine>"));
		assertTrue(Files.readString(DEMO_XML.toPath()).contains("<Valve allowIp=\"127.0.0.1\" className=\"argo.server.valves"
				+ ".AccessFilterValve\" svcCtrlRuleId=\"R2\"/></Context>"));

		assertEquals("{}", rule("updateValve", "S", "R1", "denyIp", "10.0.0.2", "startDate", "00", "endDate", "20991231000000").toString());
		assertTrue(Files.readString(SERVER_XML.toPath()).contains("denyIp=\"10.0.0.2\" endDate=\"20991231000000\" startDate=\"20200101000000\""));
		// A context root without its leading slash finds the same demo.xml. Deleting R2 leaves no
		// valve in that file.
		assertEquals("{}", rule("deleteValve", "A", "R2", "contextRoot", "demo").toString());
		assertFalse(Files.readString(DEMO_XML.toPath()).contains("<Valve"));

		// A context root that climbs out of the context directory with .. is refused before any
		// file is opened.
		assertEquals("Invalid context root: ../../server", rule("createValve", "A", "R3", "contextRoot", "../../server").getString("failMessage"));
		// A context with no file fails with the file-open error text, which ends in "none.xml (No
		// such file or directory)".
		assertTrue(rule("createValve", "A", "R3", "contextRoot", "/none").getString("failMessage").endsWith("none.xml (No such file or directory)"));
		// the state is read from the running server only
		assertEquals("Fail to find the attribute stateName of <Valve> element.", rule("retrieveValveState", "S", "R1").getString("failMessage"));
	}

	@Test
	public void rulesOfARunningServer() throws Exception {
		// Created while was01 is stopped, so R1 goes only into server.xml and is loaded when
		// start() boots the server.
		rule("createValve", "S", "R1", "denyIp", "10.0.0.1", "startDate", "20200101000000", "endDate", "20991231000000");
		start(); // loads R1 from server.xml
		assertEquals("STARTED", rule("retrieveValveState", "S", "R1").getString("stateName"));
		assertEquals("{}", rule("createValve", "S", "R2", "startDate", "20200101000000", "endDate", "20201231000000").toString());
		assertEquals("{}", rule("createValve", "A", "R3", "contextRoot", "/demo", "denyUrl", "/demo/admin/*",
				"startDate", "20990101000000", "endDate", "20991231000000").toString());
		// R1, loaded at boot, has no seq key, while R2, added live, gets seq=1. R3 is named by its
		// context and host. R2 and R3 were given no denyIp, so they read null.
		assertEquals("{R1=name=AccessFilterValve 10.0.0.1, R2=seq=1,name=AccessFilterValve null, "
				+ "R3=context=/demo,host=localhost,name=AccessFilterValve null}", live("denyIp"));
		assertEquals("STOPPED", rule("retrieveValveState", "S", "R2").getString("stateName"));
		assertEquals("STOPPED", rule("retrieveValveState", "A", "R3", "contextRoot", "demo").getString("stateName"));

		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		assertEquals("{}", rule("updateValve", "A", "R3", "contextRoot", "/demo", "denyIp", "10.9.9.9", "startDate", now, "endDate", "00").toString());
		assertEquals("STARTED", rule("retrieveValveState", "A", "R3", "contextRoot", "/demo").getString("stateName"));
		assertTrue(live("denyIp").contains("R3=context=/demo,host=localhost,name=AccessFilterValve 10.9.9.9"));

		assertEquals("{}", rule("deleteValve", "S", "R1").toString());
		assertEquals("{}", rule("deleteValve", "A", "R3", "contextRoot", "/demo").toString());
		// After R1 and R3 are deleted, only R2's MBean is left.
		assertEquals("{R2=seq=1,name=AccessFilterValve STARTED}", live("stateName"));
		assertEquals("Fail to find <Valve> element.", rule("retrieveValveState", "S", "R1").getString("failMessage"));
		// both steps fail: the file is missing, and so the live step has no element to copy
		assertTrue(rule("createValve", "A", "R4", "contextRoot", "/none").getString("failMessage").matches("(?s)1\\. .*none.xml .*\n2\\. .*"));
	}

	@Test
	public void accessFilterLogIsGatheredOnce() throws Exception {
		// The log file name carries today's date in yyyy-MM-dd form.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		File log = new File(WAS, "logs/access_filter_log." + day + ".txt"), gathered = new File(log + ".gathered");
		// Removes any gathered file from earlier runs, so the line counts below start from zero.
		gathered.delete();
		// With no log file for today, the reply is empty.
		assertEquals("{}", call("/serviceControl/retrieveLogFile", map("serverName", "was01")).toString());
		// Two lines hold three records of six fields each: time, address, url, method, rule id and
		// apply id. The second line holds two records.
		Files.writeString(log.toPath(), "13:05:09 127.0.0.1 /demo/a GET R1 A1\n13:06:10 10.0.0.1 /demo/b POST R2 A2 13:06:11 10.0.0.1 /c GET R2 A2\n");
		MessageMap first = call("/serviceControl/retrieveLogFile", map("serverName", "was01"));
		assertEquals(3, first.getMessageMapList("logList").size());
		MessageMap record = first.getMessageMapList("logList").get(2);
		// The time field is today as yyyyMMdd followed by the clock time without colons, so
		// 13:06:11 becomes …130611.
		assertEquals(day.replace("-", "") + "130611 10.0.0.1 /c GET R2 A2", String.join(" ", record.getString("time"), record.getString("address"),
				record.getString("url"), record.getString("method"), record.getString("svcCtrlRuleId"), record.getString("svcCtrlRuleApplyId")));
		// Gathering empties the log and appends its two lines to the .gathered file.
		assertEquals(0, log.length());
		assertEquals(2, Files.readAllLines(gathered.toPath()).size());
		// A second call on the now empty log lists nothing.
		assertEquals(0, call("/serviceControl/retrieveLogFile", map("serverName", "was01")).getMessageMapList("logList").size());
		// a record cut short is not listed, and the line is gathered
		Files.writeString(log.toPath(), "13:07:00 127.0.0.1 /demo/a GET R1 A1 13:07:01 127.0.0.1\n");
		// The cut-short second record, which has only a time and an address, is dropped, so one
		// record is listed. Its line still brings the .gathered file to three lines.
		assertEquals(1, call("/serviceControl/retrieveLogFile", map("serverName", "was01")).getMessageMapList("logList").size());
		assertEquals(3, Files.readAllLines(gathered.toPath()).size());
		log.delete();
		gathered.delete();
	}
}
