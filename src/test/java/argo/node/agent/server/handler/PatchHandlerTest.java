/*
 * Runs the patch endpoints on the test home: uploading archives, applying patches to a server or
 * the node, following logs, restoring, reading history and handwork status, and cleaning old
 * files. applyPatch, restorePatch and restoreNode return an id, and follow reads that id's log
 * until the handler reports no more data, so later checks see the finished job. install-info.xml
 * and release-info.xml are saved before the tests and written back after them, because node
 * patches change the versions they record.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.TestHome.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import argo.agent.common.exception.RuntimeAgentException;
import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;
import argo.node.agent.server.TestHome;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The patch jobs (PatchHandler) with stand-in patches made by stubs/patch/make-patch.sh, whose bin/patch.sh and
 * bin/restore.sh copy a file into the server, keep a backup, record versions and history and write the log.
 */
public class PatchHandlerTest {

	// No static field names TestHome: the agent loads this package's classes while TestHome is still starting it
	private static String install;
	/**
	 * Text of release-info.xml, saved alongside the install record for the same reason.
	 */
	private static String release;

	/**
	 * Tries ping up to 600 times, 100 ms apart (about 60 s), and stops at the first answer.
	 */
	@BeforeClass
	public static void keepVersions() throws Exception {
		// the agent may still be loading the handlers when TestHome is ready
		for (int i = 0; i < 600; i++) {
			try {
				call("/patch/ping", map());
				break;
			} catch (RuntimeAgentException notYet) {
				Thread.sleep(100);
			}
		}
		// Both files are read after the agent answers and before any test patches.
		install = text("etc/info/install-info.xml");
		release = text("etc/info/release-info.xml");
	}

	@AfterClass
	public static void putVersionsBack() throws Exception {
		Files.writeString(new File(HOME, "etc/info/install-info.xml").toPath(), install);
		Files.writeString(new File(HOME, "etc/info/release-info.xml").toPath(), release);
	}

	/** Makes the stand-in patch VERSION and uploads it as VERSION.tar.gz or VERSION.zip (for the patch version asVersion). */
	private static int upload(String version, String type, String... asVersion) throws Exception {
		// make-patch.sh is run from the working directory and leaves VERSION.tar.gz and
		// VERSION.zip in the temp folder.
		File dir = Files.createTempDirectory("patch").toFile();
		new ProcessBuilder("sh", "stubs/patch/make-patch.sh", version, dir.getPath()).inheritIO().start().waitFor();
		File archive = new File(dir, version + type);
		// asVersion lets the upload claim a version other than the archive's. For example
		// "../5.0.3" is refused with exitValue 1.
		MessageMap param = map("patchVersion", asVersion.length > 0 ? asVersion[0] : version);
		return call("/patch/upload", param, new DiskFile(archive.getName(), archive)).getInt("exitValue");
	}

	/** Reads the log of a patch or restore as the Manager does, page by page from offset 0, until it says done. */
	private static String follow(String id) throws Exception {
		StringBuilder log = new StringBuilder();
		MessageMap page = map();
		page.putBoolean("hasMoreData", true);
		// Reads at most 100 pages, 50 ms apart. The first page starts at 0 because the seed map
		// has no textSize. Each later page starts at the previous page's textSize, so the pages
		// join without overlap.
		for (int i = 0; i < 100 && page.getBoolean("hasMoreData"); i++) {
			MessageMap param = map("patchId", id);
			param.putLong("start", page.containsKey("textSize") ? page.getLong("textSize") : 0L);
			page = call("/patch/viewConsoleLogUntilDone", param);
			log.append(page.getString("contents"));
			Thread.sleep(50);
		}
		return log.toString();
	}

	private static String text(String path) throws Exception {
		return Files.readString(new File(HOME, path).toPath());
	}

	/**
	 * Returns the apply reply only after the job's log says it is done.
	 */
	private static MessageMap apply(String... keyValues) throws Exception {
		MessageMap reply = call("/patch/applyPatch", map(keyValues));
		follow(reply.getString("patchId"));
		return reply;
	}

	@Test
	public void inventory() throws Exception {
		// The patchable servers come with their current version, for example was01 at 1.0.0. web01
		// is not among them.
		List<MessageMap> servers = call("/patch/getInstalledServerList", map()).getMessageMapList("serverList");
		assertTrue(servers.toString(), servers.toString().contains(
				"{type=lena-se, serverName=was01, port=" + (17110 + TestHome.OFFSET) + ", currentVersion=1.0.0}"));
		assertFalse(servers.toString().contains("web01"));
		assertEquals("1.0.0", call("/patch/retrieveCurrentVersion", map()).getString("currentVersion"));
		MessageMap all = call("/patch/allVersion", map());
		assertEquals("1.0.0 lena-cloud [{id=lena-se, version=1.0.0}, {id=lena-web, version=1.0.0}]",
				all.getString("version") + " " + all.getString("type") + " " + all.getMessageMapList("module"));
		assertTrue(all.getMessageMapList("installInfo").toString().contains("{id=web01, version=1.0.0, hotfix=null, type=lena-web}"));
		assertEquals("pong", call("/patch/ping", map()).getString("pong"));
		assertFalse(call("/patch/hasPatch", map("patchVersion", "9.9.9")).getBoolean("hasPatch"));
		// A version that climbs out of the patch folder is reported as not present.
		assertFalse(call("/patch/hasPatch", map("patchVersion", "../info")).getBoolean("hasPatch"));
	}

	@Test
	public void patchesAreUploadedAppliedFollowedAndRolledBack() throws Exception {
		// Both archive formats are accepted with 0, while the "../5.0.3" upload is refused with 1.
		assertEquals(0, upload("5.0.1", ".tar.gz"));
		assertEquals(0, upload("5.0.2", ".zip"));
		assertEquals(1, upload("5.0.3", ".zip", "../5.0.3"));
		assertTrue(call("/patch/hasPatch", map("patchVersion", "5.0.2")).getBoolean("hasPatch"));

		MessageMap first = call("/patch/applyPatch", map("serverType", "E", "serverNm", "ee01", "patchVersion", "5.0.1"));
		assertEquals(0, first.getInt("exitValue"));
		String log = follow(first.getString("patchId"));
		assertTrue(log, log.endsWith("Patch completed to 5.0.1\n"));
		// start is an offset into the log text, so starting at "Patch completed" returns only the
		// last line.
		MessageMap tail = map("patchId", first.getString("patchId"));
		tail.putLong("start", log.indexOf("Patch completed"));
		assertEquals("Patch completed to 5.0.1\n", call("/patch/viewConsoleLogUntilDone", tail).getString("contents"));
		assertEquals("5.0.1", text("servers/ee01/lib/version.txt").trim());

		Thread.sleep(1000); // restorePatch takes the newest patch by its time in seconds
		String second = apply("serverType", "E", "serverNm", "ee01", "patchVersion", "5.0.2").getString("patchId");
		assertEquals("5.0.2", text("servers/ee01/lib/version.txt").trim());
		assertTrue(call("/patch/getInstalledServerList", map()).toString().contains("serverName=ee01, port="
				+ (17114 + TestHome.OFFSET) + ", currentVersion=5.0.2"));

		// The restore takes back the newest patch, 5.0.2, leaving 5.0.1. Its id is the patch id
		// with "patch" replaced by "restore".
		MessageMap restore = call("/patch/restorePatch", map("serverNm", "ee01"));
		assertEquals(0, restore.getInt("exitValue"));
		assertEquals(second.replace("patch", "restore"), restore.getString("restoreId"));
		assertTrue(follow(restore.getString("restoreId")).endsWith("Restore completed to 5.0.1\n"));
		assertEquals("5.0.1", text("servers/ee01/lib/version.txt").trim());
		List<MessageMap> history = call("/patch/retrievePatchHistory", map("serverNm", "ee01")).getMessageMapList("historyList");
		// The history lists each job with its new and old version. Only the 5.0.2 patch is marked
		// restored.
		assertEquals("[PATCH 5.0.1 1.0.0 false, PATCH 5.0.2 5.0.1 true, RESTORE 5.0.1 5.0.2 false]", history.stream()
				.map(h -> h.getString("action") + " " + h.getString("patch-version") + " " + h.getString("old-version") + " "
						+ h.getBoolean("restored")).toList().toString());
		// After the 5.0.2 restore, a second restore of ee01 is refused with this message.
		assertEquals("Fail to restore because of other patched modules.",
				call("/patch/restorePatch", map("serverNm", "ee01")).getString("errorMessage"));
	}

	@Test
	public void mistakesAreRefused() throws Exception {
		// A version with ".." is refused before any job starts, with exitValue -1.
		MessageMap outside = call("/patch/applyPatch", map("serverType", "T", "serverNm", "was01", "patchVersion", "../info"));
		assertEquals("-1 Invalid patch version : ../info", outside.getInt("exitValue") + " " + outside.getString("errorMessage"));
		assertEquals(0, upload("5.0.4", ".tar.gz"));
		// An unknown server still starts a job. The reply has exitValue 1, and the log ends with
		// the failure.
		MessageMap unknown = call("/patch/applyPatch", map("serverType", "T", "serverNm", "was99", "patchVersion", "5.0.4"));
		assertEquals(1, unknown.getInt("exitValue"));
		assertTrue(follow(unknown.getString("patchId")).endsWith("Patch failed to 5.0.4 : no server was99\n"));
		assertEquals("The server was99 has no patch history.",
				call("/patch/restorePatch", map("serverNm", "was99")).getString("errorMessage"));
		// restoreNode refuses a ".." version with -1.
		assertEquals(-1, call("/patch/restoreNode", map("patchVersion", "../..", "restoreId", "x")).getInt("exitValue"));
		// A patchId that climbs out to another file is refused when the log is read.
		MessageMap badLog = map("patchId", "../../../etc/info/install-info");
		badLog.putLong("start", 0L);
		assertEquals("Fail to read log file.", call("/patch/viewConsoleLogUntilDone", badLog).getString("failMessage"));
	}

	@Test
	public void theNodeIsRestoredAfterTheServersPatchedAfterIt() throws Exception {
		assertEquals(0, upload("5.0.3", ".tar.gz"));
		// A node patch moves the node version to 5.0.3, and isRequiredNodeRestore names that patch
		// as the one to restore.
		String node = apply("patchType", "node", "patchVersion", "5.0.3").getString("patchId");
		assertEquals("5.0.3", call("/patch/retrieveCurrentVersion", map()).getString("currentVersion"));
		assertEquals("{patchVersion=5.0.3, restoreId=" + node + ", isRequiredNodeRestore=true}",
				call("/patch/isRequiredNodeRestore", map()).toString());

		// A server patched after the node is listed in patchedServer. Restoring that server does
		// not clear the need to restore the node.
		apply("serverType", "Z", "serverNm", "ses01", "patchVersion", "5.0.3");
		assertEquals(" [ses01]", call("/patch/isRequiredNodeRestore", map()).getString("patchedServer"));
		follow(call("/patch/restorePatch", map("serverNm", "ses01")).getString("restoreId"));
		assertTrue(call("/patch/isRequiredNodeRestore", map()).getBoolean("isRequiredNodeRestore"));

		// Restoring the node returns it to 1.0.0 and removes the lib/version.txt the patch had
		// placed.
		MessageMap restored = call("/patch/restoreNode", map("patchVersion", "5.0.3", "restoreId", node));
		assertEquals(0, restored.getInt("exitValue"));
		assertTrue(follow(restored.getString("restoreId")).endsWith("Restore completed to 1.0.0\n"));
		assertEquals("1.0.0", call("/patch/retrieveCurrentVersion", map()).getString("currentVersion"));
		assertFalse(new File(HOME, "lib/version.txt").exists());
		assertFalse(call("/patch/isRequiredNodeRestore", map()).getBoolean("isRequiredNodeRestore"));
	}

	@Test
	public void handworkIsRecordedInTheHistory() throws Exception {
		// The timestamp is read from the patchId: patch-20240102030405006 gives 2024-01-02
		// 03:04:05, dropping the last three digits.
		MessageMap was01 = call("/patch/retrievePatchHistory", map("serverNm", "was01")).getMessageMapList("historyList").get(0);
		assertEquals("patch-20240102030405006 2024-01-02 03:04:05 lena-se NEED_WORK", was01.getString("patchId") + " "
				+ was01.getString("timestamp") + " " + was01.getString("serverType") + " " + was01.getString("handworkStatus"));
		MessageMap patch = map("patchId", "patch-20240102030405006");
		assertEquals("Merge the Valve lines of conf/server.xml",
				call("/patch/retrieveHandworkInfo", patch).getString("handworkDetail"));

		// An unknown status such as "maybe" is stored as NO_WORK, while COMPLETE is kept.
		// retrieveHandworkStatus keys the status by server name.
		call("/patch/saveHandworkStatus", map("patchId", "patch-20240102030405006", "handworkStatus", "maybe"));
		assertEquals("NO_WORK", call("/patch/retrieveHandworkInfo", patch).getString("handworkStatus"));
		call("/patch/saveHandworkStatus", map("patchId", "patch-20240102030405006", "handworkStatus", "COMPLETE"));
		assertEquals("COMPLETE", call("/patch/retrieveHandworkStatus", map()).getString("was01"));
	}

	@Test
	public void cleanupKeepsRecentLogsAndBackupsAndTheNewestThreeVersions() throws Exception {
		// Log, backup, upload and depot folders are made on both sides of the cutoff, with
		// versions that sort differently as text and as numbers.
		String[] made = { "logs/lena-patcher/20200101", "logs/lena-patcher/20200301", "backup/lena-patcher/patch-20200101000000000",
				"backup/lena-patcher/restore-20200301000000000", "etc/patch/upload/0.9.0.zip", "etc/patch/upload/1.0.0",
				"etc/patch/upload/1.0.10", "etc/patch/upload/1.0.9", "depot/lena-se/0.9.0", "depot/lena-se/0.10.0",
				"depot/lena-se/1.0.0", "depot/lena-se/1.0.1", "depot/lena-se/notes" };
		for (String dir : made) {
			new File(HOME, dir).mkdirs();
		}
		// With cutoff 20200201, logs 20200101 and backup patch-20200101000000000 go, while the
		// 20200301 ones stay. In depot, 0.9.0 goes but 0.10.0 stays, so versions are ordered by
		// number, not as text.
		call("/patch/deletePatchFile", map("timestamp", "20200201"));
		StringBuilder left = new StringBuilder();
		for (String dir : made) {
			left.append(new File(HOME, dir).exists() ? "+" : "-");
		}
		// One character per entry of made, in order: "+" kept, "-" removed. The non-version folder
		// depot/lena-se/notes is kept.
		assertEquals("-+-+-+++-++++", left.toString());
	}
}
