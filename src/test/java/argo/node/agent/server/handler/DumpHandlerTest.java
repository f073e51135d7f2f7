/*
 * Exercises the dump, thread-list and environment jobs against a real was01 JVM that is started
 * once for the class and stopped after all tests. Most jobs go through TestHome.call and answer
 * with a MessageMap. Download jobs go through RequestHandlerProxy.execute, because they return a
 * DiskFile and signal a bad path by throwing. Dumps land under servers/was01/logs in tdump, hdump
 * or sdump, each beside a .status file. Their names are built as server_yyyyMMdd-HHmmss_kind from
 * dumpDate. The server is shared, so most tests delete the dumps they take.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.TestHome.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;
import argo.agent.common.reflection.RequestHandlerProxy;
import argo.node.agent.server.TestHome;
import argo.node.agent.server.jmx.JMXConnection;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dump (DumpHandler), thread monitor (ThreadHandler) and process environment (EnvironmentHandler) jobs on
 * the running stand-in was01, whose bin/dump.sh takes real dumps with jstack and jmap.
 */
public class DumpHandlerTest {

	/**
	 * Ends with a slash so subfolder names append directly; environmentOfTheServerProcess strips
	 * that slash to compare LOG_HOME.
	 */
	private static final String LOGS = HOME + "/servers/was01/logs/";
	/**
	 * Used only for plain listing calls; tests that need more keys build a fresh map through
	 * was01().
	 */
	private static final MessageMap WAS01 = map("serverName", "was01");

	@BeforeClass
	public static void startServer() throws Exception {
		TestHome.startServer("was01");
		// the first JMX attach starts the server's management agent and may outlast the 2 s connect timeout
		for (int i = 0; i < 10 && call("/monitoring/retrieveThreadList", WAS01).containsKey("failMessage"); i++) {
			Thread.sleep(500);
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		TestHome.stopServer("was01");
	}

	/**
	 * Returns a new map on each call, so tests can add keys such as count without touching WAS01.
	 */
	private static MessageMap was01(String... keyValues) {
		MessageMap param = map(keyValues);
		param.putString("serverName", "was01");
		return param;
	}

	/**
	 * Unlike call, returns the handler's raw result, such as a DiskFile. A handler exception
	 * arrives wrapped in InvocationTargetException, which the assertThrows checks unwrap with
	 * getCause.
	 */
	private static Object execute(String command, MessageMap param) throws Exception {
		return RequestHandlerProxy.execute(command, new Object[] { param });
	}

	private static String text(String path) throws Exception {
		return Files.readString(new File(path).toPath());
	}

	@Test
	public void threadDumpsAreTakenListedCheckedDownloadedAndDeleted() throws Exception {
		// dumpDate 2020-01-02 03:04:05 becomes the stamp 20200102-030405, which gives the file
		// name on the next lines.
		MessageMap take = was01("dumpType", "t", "dumpDate", "2020-01-02 03:04:05");
		assertEquals("SUCCESS", call("/monitoring/callThreadDump", take).getString("result"));
		String name = "was01_20200102-030405_tdump.txt";
		assertTrue(text(LOGS + "tdump/" + name).contains("Full thread dump"));
		// The .status file records pool settings read from the server, here maxThreads 10.
		assertTrue(text(LOGS + "tdump/" + name + ".status").contains("{tomcatThreadPool}\n  [maxThreads:10]"));

		MessageMap list = call("/monitoring/retrieveThreadDumpList", WAS01);
		// The reply holds parallel lists (name, status, size) that are matched by the same index.
		int at = list.getStringList("name").indexOf(name);
		assertEquals("true", list.getStringList("status").get(at));
		// size is the dump's byte length, given as a string.
		assertEquals(String.valueOf(new File(LOGS + "tdump/" + name).length()), list.getStringList("size").get(at));
		// getDumpStatus takes the dump name without its .txt extension.
		assertTrue(call("/monitoring/getDumpStatus", was01("fileName", "was01_20200102-030405_tdump")).getString("status")
				.contains("{jdbc/globalDS()}\n  [maxActive:10]")); // as conf/server.xml configures it
		MessageMap check = call("/monitoring/checkDumpFileExists",
				was01("downloadFileName", name, "downloadFileType", "threadDump"));
		assertEquals("SUCCESS/Y", check.getString("result") + "/" + check.getString("status_exists"));
		// The same name asked for as a heapDump is not found, since the type picks the folder
		// searched.
		check = call("/monitoring/checkDumpFileExists", was01("downloadFileName", name, "downloadFileType", "heapDump"));
		assertEquals("FAIL/N", check.getString("result") + "/" + check.getString("status_exists"));

		// The download name also drops the extension and resolves to the file in tdump.
		DiskFile file = (DiskFile) execute("/monitoring/downloadThreadDump", was01("downloadFileName", "was01_20200102-030405_tdump"));
		assertEquals(new File(LOGS + "tdump/" + name).getCanonicalFile(), file.getFile().getCanonicalFile());
		file = (DiskFile) execute("/monitoring/downloadDumpStatus", was01("downloadFileName", name));
		assertEquals(name + ".status", file.getFile().getName());
		// A name that climbs out with ../ is refused by throwing, not by returning a failMessage.
		assertEquals("file path is not correct.", assertThrows(InvocationTargetException.class,
				() -> execute("/monitoring/downloadThreadDump", was01("downloadFileName", "../../env.sh#"))).getCause().getMessage());

		// Delete refuses any relative path, even one that would lead back into tdump.
		assertEquals("file path is not correct.",
				call("/monitoring/deleteThreadDump", was01("delfileName", "../tdump/" + name)).getString("failMessage"));
		assertEquals("SUCCESS", call("/monitoring/deleteThreadDump", was01("delfileName", name)).getString("result"));
		// Deleting a dump also removes its .status file.
		assertFalse(new File(LOGS + "tdump/" + name + ".status").exists());
		// A second delete of the same name reports that the file does not exist.
		assertEquals("file '" + name + "' does not exist.",
				call("/monitoring/deleteThreadDump", was01("delfileName", name)).getString("failMessage"));
	}

	@Test
	public void statusFileIsWrittenBesideItsDump() throws Exception {
		// a date with slashes: the dump takes the last part of the name, and so does its status file
		assertEquals("SUCCESS", call("/monitoring/callThreadDump", was01("dumpType", "t", "dumpDate", "2022/01/02 03:04:05")).getString("result"));
		assertTrue(new File(LOGS + "tdump/02-030405_tdump.txt.status").isFile());
		// Only the part after the last slash is kept, so the ../ segments cannot move the file out
		// of tdump; x becomes x_tdump.txt.
		assertEquals("SUCCESS", call("/monitoring/callThreadDump", was01("dumpType", "t", "dumpDate", "2022/../../../x")).getString("result"));
		assertTrue(new File(LOGS + "tdump/x_tdump.txt.status").isFile());
		assertFalse(new File(LOGS + "../x_tdump.txt.status").exists());
		// Active service dumps follow the same naming rule in sdump.
		assertEquals("SUCCESS", call("/monitoring/callActiveServiceDump", was01("dumpDate", "2022/01/02 03:04:05")).getString("result"));
		assertTrue(new File(LOGS + "sdump/02-030405_sdump.txt.status").isFile());
		// Cleanup only; the results are not asserted.
		call("/monitoring/deleteThreadDump", was01("delfileName", "02-030405_tdump.txt"));
		call("/monitoring/deleteThreadDump", was01("delfileName", "x_tdump.txt"));
		call("/monitoring/deleteActiveServiceDump", was01("delfileName", "02-030405_sdump.txt"));
	}

	@Test
	public void dumpHomeIsReadFromAnEnvFileWithASinglePercentSign() throws Exception {
		// Works on was02 and writes its env.sh back in finally, so the changed file never outlives
		// the test.
		File env = new File(HOME, "servers/was02/env.sh");
		String saved = text(env.getPath());
		try {
			// The CATALINA_OUT line carries a lone % from date +%F. The list call must still read
			// DUMP_HOME, which shows up as dumps/tdump created under was02.
			Files.writeString(env.toPath(), saved + "export DUMP_HOME=${CATALINA_HOME}/dumps\n"
					+ "export CATALINA_OUT=${LOG_HOME}/catalina.$(date +%F).out\n");
			call("/monitoring/retrieveThreadDumpList", map("serverName", "was02"));
			assertTrue(new File(HOME, "servers/was02/dumps/tdump").isDirectory());
		} finally {
			Files.writeString(env.toPath(), saved);
		}
	}

	@Test
	public void countKeepsTheNewestDumps() throws Exception {
		// With count 2, each new dump leaves at most two. After three dumps, only 00:00:02 and
		// 00:00:03 remain.
		for (String date : new String[] { "2021-01-01 00:00:01", "2021-01-01 00:00:02", "2021-01-01 00:00:03" }) {
			MessageMap take = was01("dumpType", "t", "dumpDate", date);
			take.putInt("count", 2);
			assertEquals("SUCCESS", call("/monitoring/callThreadDump", take).getString("result"));
			Thread.sleep(100); // the newest is told by its modification time
		}
		List<String> names = call("/monitoring/retrieveThreadDumpList", WAS01).getStringList("name");
		// Sorted because the order of the listing is not asserted.
		assertEquals(List.of("was01_20210101-000002_tdump.txt", "was01_20210101-000003_tdump.txt"), names.stream().sorted().toList());
	}

	@Test
	public void heapDumpIsRealAndThrottled() throws Exception {
		assertEquals("SUCCESS", call("/monitoring/callHeapDump", was01("dumpType", "h", "dumpDate", "2020-01-02 03:04:05")).getString("result"));
		// A second request straight after the first is refused by the 10-second throttle.
		MessageMap again = call("/monitoring/callHeapDump", was01("dumpType", "h"));
		assertEquals("please wait 10 sec. from last request...", again.getString("failMessage"));
		String name = "was01_20200102-030405_hdump.hprof";
		assertTrue(text(LOGS + "hdump/" + name + ".status").contains("[maxHeap:"));
		assertTrue(call("/monitoring/retrieveHeapDumpList", WAS01).getStringList("name").contains(name));
		DiskFile file = (DiskFile) execute("/monitoring/downloadHeapDump", was01("downloadFileName", "was01_20200102-030405_hdump"));
		try (InputStream in = Files.newInputStream(file.getFile().toPath())) {
			// An HPROF file starts with the ASCII text JAVA PROFILE, so its first 12 bytes prove a
			// real heap dump.
			assertEquals("JAVA PROFILE", new String(in.readNBytes(12)));
		}
		assertEquals("SUCCESS", call("/monitoring/deleteHeapDump", was01("delfileName", name)).getString("result"));
		assertFalse(new File(LOGS + "hdump/" + name).exists());
	}

	@Test
	public void activeServiceDumpListsTheServerThreads() throws Exception {
		assertEquals("SUCCESS", call("/monitoring/callActiveServiceDump", was01("dumpDate", "2020-01-02 03:04:05")).getString("result"));
		String name = "was01_20200102-030405_sdump.txt";
		// Rows read id | name | state | ..., so thread 1, main, must appear WAITING.
		assertTrue(text(LOGS + "sdump/" + name).contains("\n1 | main | WAITING | "));
		// Expects exactly one entry, which relies on the other tests deleting their sdump files.
		assertEquals(List.of("true"), call("/monitoring/retrieveActiveServiceDumpList", WAS01).getStringList("status"));
		DiskFile file = (DiskFile) execute("/monitoring/downloadActiveServiceDump", was01("downloadFileName", name));
		assertEquals(name, file.getFile().getName());
		assertEquals("Y", call("/monitoring/checkDumpFileExists",
				was01("downloadFileName", name, "downloadFileType", "activeServiceDump")).getString("status_exists"));
		assertEquals("SUCCESS", call("/monitoring/deleteActiveServiceDump", was01("delfileName", name)).getString("result"));
	}

	@Test
	public void threadMonitorReadsTheServerJvm() throws Exception {
		// The reply holds parallel lists (name, id, stackTrace, service, txid), indexed together.
		MessageMap threads = call("/monitoring/retrieveThreadList", WAS01);
		assertNull(threads.getString("failMessage"));
		int main = threads.getStringList("name").indexOf("main");
		assertEquals("1", threads.getStringList("id").get(main));
		assertTrue(threads.getStringList("stackTrace").get(main).contains("StandInServer.main"));
		// For main, service names the method it is blocked in.
		assertEquals("java.lang.Object.wait", threads.getStringList("service").get(main));
		// txid has one entry for each thread id.
		assertEquals(threads.getStringList("id").size(), threads.getStringList("txid").size());

		List<MessageMap> services = call("/monitoring/retrieveActiveServiceList", WAS01).getMessageMapList("serviceList");
		assertEquals("main", services.get(0).getString("name"));
		assertEquals("was01", services.get(0).getString("serverName"));
		// A server name with no JMX connection gives a failMessage instead of throwing.
		assertEquals("Fail to get server connection.",
				call("/monitoring/retrieveActiveServiceList", map("serverName", "ee01")).getString("failMessage"));
	}

	@Test
	public void threadListSkipsThreadsThatEndMeanwhile() throws Exception {
		// each JMX connection runs a thread in the server that ends when the connection closes
		AtomicBoolean done = new AtomicBoolean();
		// Opens and closes connections in a tight loop so server threads start and end while the
		// list is read; any error just starts the next round.
		Thread churn = new Thread(() -> {
			while (!done.get()) {
				try {
					JMXConnection.getConnection("was01").close();
				} catch (Exception e) {
					// next round
				}
			}
		});
		churn.start();
		try {
			// 30 reads in a row without failMessage show that a thread ending mid-listing does not
			// fail the job.
			for (int i = 0; i < 30; i++) {
				assertNull(call("/monitoring/retrieveThreadList", WAS01).getString("failMessage"));
			}
		} finally {
			// Stops the loop and waits for it, even if an assert failed.
			done.set(true);
			churn.join();
		}
	}

	@Test
	public void environmentOfTheServerProcess() throws Exception {
		MessageMap properties = call("/environment/getAgentProperties", WAS01);
		// These are the server process's own properties, not the agent's.
		assertEquals(HOME + "/servers/was01", properties.getString("catalina.home"));
		assertEquals("was01", properties.getString("jvmRoute"));
		MessageMap env = call("/environment/getAgentEnv", WAS01);
		assertEquals("was01", env.getString("SERVER_ID"));
		assertEquals(LOGS.substring(0, LOGS.length() - 1), env.getString("LOG_HOME"));
		// ee01 is not running, so both environment jobs report that instead of throwing.
		assertEquals("Server is not running.", call("/environment/getAgentEnv", map("serverName", "ee01")).getString("failMessage"));
		assertEquals("Server is not running.", call("/environment/getAgentProperties", map("serverName", "ee01")).getString("failMessage"));
	}
}
