/*
 * Runs the /serverCluster handlers against the was01/was02 and web01/web02 folders under HOME and
 * checks the results on disk. The central helper, sync, chains four calls: master file infos, the
 * slave's files to update, the master's contents and the upload to the slave. The slave's per-file
 * updateResult from that chain is later fed back through details into restoreSync, rollbackSync
 * and checkFileExist. Other tests cover stamping and reading single files, wildcard listing,
 * copying a docBase as a tar.gz archive and syncing one context descriptor. The tests share the
 * server folders and only the web test removes what it wrote, so a test's asserts must not depend
 * on the others' leftovers.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.TestHome.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;
import argo.agent.common.reflection.RequestHandlerProxy;
import argo.node.agent.server.TestHome;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * ServerClusterHandler between the cluster peers was01 -> was02 and web01 -> web02 of the stand-in home, called
 * in the order the Manager calls it. Only files of this test's own are taken from the masters.
 */
public class ServerClusterHandlerTest {

	/**
	 * rel must start with "/", since it is appended to the server name directly: ("was01",
	 * "/conf/x") gives servers/was01/conf/x.
	 */
	private static File file(String server, String rel) {
		return new File(HOME, "servers/" + server + rel);
	}

	/**
	 * Creates missing parents and overwrites any existing file; the file is returned so callers
	 * can chain setLastModified.
	 */
	private static File write(String server, String rel, String text) throws Exception {
		File file = file(server, rel);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	private static String read(String server, String rel) throws Exception {
		return Files.readString(file(server, rel).toPath());
	}

	/**
	 * A request map for one server carrying a string list under the given key.
	 */
	private static MessageMap param(String server, String key, List<String> list, String... keyValues) {
		MessageMap param = map(keyValues);
		param.putString("serverName", server);
		param.putStringList(key, list);
		return param;
	}

	/** The Manager's sync: the master's file infos, the slave's files to update, their contents, the upload. */
	private static MessageMap sync(String master, String slave, List<String> files, String... excluded) throws Exception {
		// Step one: the master reports length and time stamp per path; a path missing on the
		// master fails the whole call.
		MessageMap infos = call("/serverCluster/retrieveMasterFileInfos", param(master, "filePath", files));
		// Step two: the slave compares its files with masterFileInfos and marks each with
		// updateYn, and only the Y paths are kept.
		MessageMap forUpdate = param(slave, "filePath", files);
		forUpdate.putMessageMap("masterFileInfos", infos.getMessageMap("fileInfos"));
		List<String> update = new ArrayList<String>();
		for (MessageMap entry : call("/serverCluster/retrieveFilesForUpdate", forUpdate).getMessageMapList("filesForUpdate")) {
			if ("Y".equals(entry.getString("updateYn"))) {
				update.add(entry.getString("filePath"));
			}
		}
		// Step three: the master answers with one entry per path in masterFileList, keyed by the
		// path, each with a beforeFilePath that exists on the master even for paths not updated.
		MessageMap download = param(master, "filesForUpdate", update);
		download.putStringList("masterFileList", files);
		MessageMap contents = call("/serverCluster/downloadFilesFromMaster", download);
		List<MessageMap> upload = new ArrayList<MessageMap>();
		for (String path : files) {
			// Step four: every path goes to the slave with its flag, but only flagged ones carry
			// bytes and the master's time stamp, which is why slave and master times match
			// afterwards.
			MessageMap entry = map("filePath", path, "updateYn", update.contains(path) ? "Y" : "N");
			assertTrue(file(master, contents.getMessageMap(path).getString("beforeFilePath")).isFile());
			if (update.contains(path)) {
				entry.putByteArray("fileContents", contents.getMessageMap(path).getByteArray("fileContents"));
				entry.putLong("lastModified", contents.getMessageMap(path).getLong("lastModified"));
			}
			upload.add(entry);
		}
		// excludedFileList holds patterns for slave files that the upload must leave alone.
		MessageMap toSlave = param(slave, "excludedFileList", Arrays.asList(excluded));
		toSlave.putMessageMapList("slaveFilesForUpdate", upload);
		return call("/serverCluster/uploadFilesToSlave", toSlave);
	}

	/**
	 * Collects the updateResult entries of the given paths in that order into detailList, the
	 * shape restore, rollback and checkFileExist expect.
	 */
	private static MessageMap details(String server, MessageMap updateResult, String... paths) {
		List<MessageMap> list = new ArrayList<MessageMap>();
		for (String path : paths) {
			list.add(updateResult.getMessageMap(path));
		}
		MessageMap param = map("serverName", server);
		param.putMessageMapList("detailList", list);
		return param;
	}

	@Test
	public void syncsAnApplicationServerThenRestoresAndRollsBack() throws Exception {
		String props = "/conf/catalina.properties", users = "/conf/tomcat-users.xml", jaspic = "/conf/jaspic-providers.xml";
		List<String> files = Arrays.asList(props, users, jaspic);
		write("was01", props, "a=1\n");
		write("was02", props, "a=0\n").setLastModified(1400000000000L); // backups are named by the time stamp
		write("was01", jaspic, "<jaspic-providers/>\n"); // new on the slave
		write("was01", users, "<tomcat-users/>\n").setLastModified(1500000000000L);
		write("was02", users, "<tomcat-users/>\n").setLastModified(1500000000000L); // the same: not updated
		// A missing path is named in failMessage.
		MessageMap missing = call("/serverCluster/retrieveMasterFileInfos", param("was01", "filePath", Arrays.asList(props, "/conf/nope")));
		assertTrue(missing.getString("failMessage").contains("/conf/nope does not exist on master"));

		// Of the three files, props differs, users is identical in content and time, and jaspic is
		// new to the slave.
		MessageMap synced = sync("was01", "was02", files);
		assertTrue(synced.getBoolean("successYn"));
		assertTrue(synced.getBoolean("contentsChangeYn"));
		for (String path : files) {
			assertEquals(read("was01", path), read("was02", path));
			assertEquals(file("was01", path).lastModified(), file("was02", path).lastModified());
		}
		MessageMap result = synced.getMessageMap("updateResult");
		assertEquals("N", result.getMessageMap(users).getString("updateYn"));
		// beforePath and afterPath are server-relative copies in the history: the slave's content
		// before the sync and the master's content it received.
		assertEquals("a=0\n", read("was02", result.getMessageMap(props).getString("beforePath")));
		assertEquals("a=1\n", read("was02", result.getMessageMap(props).getString("afterPath")));
		assertNull(result.getMessageMap(jaspic).getString("beforePath")); // nothing to go back to

		// restore: the files that existed go back to their content before the sync, the new one goes
		MessageMap restore = details("was02", result, props, users, jaspic);
		// This handler is called under an /agent prefix; no failMessage means every history copy
		// named in the details exists.
		assertNull(call("/agent/serverCluster/checkFileExist", restore).getString("failMessage"));
		MessageMap restored = call("/serverCluster/restoreSync", restore);
		assertTrue(restored.getBoolean("successYn"));
		// Three details are sent but two files change: props goes back to a=0 and jaspic, which
		// had no before copy, is deleted, while users had updateYn N.
		assertEquals(2, restored.getInt("updateCount"));
		assertEquals("a=0\n", read("was02", props));
		assertFalse(file("was02", jaspic).exists());

		// a new sync, then its rollback, which also drops the backups that sync made
		write("was01", props, "a=2\n").setLastModified(1600000000000L);
		file("was01", jaspic).setLastModified(1600000000000L);
		result = sync("was01", "was02", files).getMessageMap("updateResult");
		assertEquals("a=2\n", read("was02", props));
		File after = file("was02", result.getMessageMap(props).getString("afterPath"));
		File jaspicAfter = file("was02", result.getMessageMap(jaspic).getString("afterPath"));
		// afterCreateBackup Y marks an after copy that this sync made, which rollback deletes
		// together with the file the sync created.
		assertEquals("Y", result.getMessageMap(props).getString("afterCreateBackup"));
		assertTrue(call("/serverCluster/rollbackSync", details("was02", result, props, users, jaspic)).getBoolean("successYn"));
		assertEquals("a=0\n", read("was02", props));
		assertFalse(after.exists() || jaspicAfter.exists() || file("was02", jaspic).exists());

		// Pointing beforePath at a missing copy makes both the existence check and the rollback
		// fail, the message naming the path.
		result.getMessageMap(props).putString("beforePath", "/history/gone");
		assertTrue(call("/agent/serverCluster/checkFileExist", details("was02", result, props)).containsKey("failMessage"));
		MessageMap failed = call("/serverCluster/rollbackSync", details("was02", result, props));
		assertFalse(failed.getBoolean("successYn"));
		assertTrue(failed.getString("failMessage").contains("gone"));
	}

	@Test
	public void aLaterFileWithoutABackupAfterTheSyncFailsIt() throws Exception {
		// The second entry is not flagged and names a file the slave does not have, so no history
		// copy can be made of it and the whole upload reports failure with no afterPath for that
		// file.
		write("was02", "/conf/b.properties", "b=0\n");
		MessageMap first = map("filePath", "/conf/b.properties", "updateYn", "Y");
		first.putByteArray("fileContents", "b=1\n".getBytes());
		first.putLong("lastModified", 1500000000000L);
		MessageMap toSlave = param("was02", "excludedFileList", Collections.<String>emptyList());
		toSlave.putMessageMapList("slaveFilesForUpdate", Arrays.asList(first, map("filePath", "/conf/absent.properties", "updateYn", "N")));
		MessageMap synced = call("/serverCluster/uploadFilesToSlave", toSlave);
		assertEquals("false Fail to create history file of /conf/absent.properties.",
				synced.getBoolean("successYn") + " " + synced.getString("failMessage"));
		assertNull(synced.getMessageMap("updateResult").getMessageMap("/conf/absent.properties").getString("afterPath"));
	}

	@Test
	public void syncsAWebServerAndRemovesTheSlavesOtherVhosts() throws Exception {
		String vhost = "/conf/extra/vhost/vhost_cluster.conf", uri = "/conf/extra/uriworkermap/uriworkermap_cluster.properties";
		List<String> files = Arrays.asList(vhost, uri);
		write("web01", vhost, "# cluster vhost\n").setLastModified(1500000000000L);
		// Identical content and time would normally skip the file, but vhost files are updated
		// regardless.
		write("web02", vhost, "# cluster vhost\n").setLastModified(1500000000000L); // the same, but vhosts are always updated
		write("web01", uri, "/cluster/*=jkstatus\n");
		// A vhost file only the slave has, which the sync is expected to remove.
		write("web02", "/conf/extra/vhost/vhost_gone.conf", "# not on the master\n");
		try {
			// The keys of this map are the paths to compare and the values are unused; the answer
			// is true while the slave has a vhost file outside them, here vhost_gone.
			MessageMap keys = map("serverName", "web02", vhost, "", uri, "", "/conf/extra/vhost/vhost_default.conf", "",
					"/conf/extra/uriworkermap/uriworkermap_vhost_default.properties", "");
			assertTrue(call("/serverCluster/isDiffVhost", keys).getBoolean("isDiffVhost"));
			MessageMap diff = param("web02", "syncFileList", files);
			// Lists the slave's vhost and uriworkermap files outside syncFileList, default ones
			// included; sorted because the handler's order is not fixed.
			List<String> others = call("/serverCluster/retrieveDiffVhostFiles", diff).getStringList("diffVhostFiles");
			Collections.sort(others);
			assertEquals(Arrays.asList("/conf/extra/uriworkermap/uriworkermap_vhost_default.properties",
					"/conf/extra/vhost/vhost_default.conf", "/conf/extra/vhost/vhost_gone.conf"), others);

			// The pattern keeps the default files; other files outside the synced list are deleted
			// from conf, with a copy left in the history.
			MessageMap synced = sync("web01", "web02", files, "/conf/extra/*/*_default.*");
			assertTrue(synced.getBoolean("successYn"));
			assertEquals("Y", synced.getMessageMap("updateResult").getMessageMap(vhost).getString("updateYn"));
			assertEquals("/cluster/*=jkstatus\n", read("web02", uri));
			assertFalse(file("web02", "/conf/extra/vhost/vhost_gone.conf").exists()); // kept in the history only
			assertEquals(1, file("web02", "/history/conf/extra/vhost/vhost_gone.conf").list().length);
			assertTrue(file("web02", "/conf/extra/vhost/vhost_default.conf").exists()); // excluded
			assertFalse(call("/serverCluster/isDiffVhost", keys).getBoolean("isDiffVhost"));
		} finally {
			file("web01", vhost).delete();
			file("web01", uri).delete();
		}
	}

	@Test
	public void readsAndStampsFiles() throws Exception {
		File a = write("was02", "/conf/a.properties", "x=1\n");
		MessageMap stamps = map("serverName", "was02");
		stamps.putMessageMap("fileInfos", new MessageMap());
		// /conf/nope shares the same inner map, so it asks for the same time stamp but lands in
		// failFileMap, while the existing file is still stamped.
		stamps.getMessageMap("fileInfos").putMessageMap("/conf/a.properties", new MessageMap());
		stamps.getMessageMap("fileInfos").getMessageMap("/conf/a.properties").putLong("lastModified", 1500000000000L);
		stamps.getMessageMap("fileInfos").putMessageMap("/conf/nope", stamps.getMessageMap("fileInfos").getMessageMap("/conf/a.properties"));
		MessageMap fails = call("/serverCluster/updateLastModified", stamps).getMessageMap("failFileMap");
		assertEquals(Collections.singletonList("/conf/nope"), fails.keyList());
		assertEquals(1500000000000L, a.lastModified());
		MessageMap one = map("serverName", "was02", "filePath", "/conf/a.properties");
		one.putLong("lastModified", 1600000000000L);
		call("/serverCluster/updateLastModifiedOfOne", one);
		assertEquals(1600000000000L, call("/serverCluster/retrieveLastModified", one).getLong("lastModified"));
		// The reply uses the request's own keys: the info for the path given under "a" comes back
		// under "a", here a length of 4 bytes for "x=1\n".
		MessageMap info = call("/serverCluster/retrieveFileInfo", map("serverName", "was02", "a", "/conf/a.properties")).getMessageMap("a");
		assertEquals(4, info.getLong("length"));
		assertEquals(1600000000000L, info.getLong("lastModified"));

		// retrieveFile returns raw bytes under content, retrieveConfigFileContent a string under
		// confFileContent, and both fail on a missing file.
		MessageMap got = call("/serverCluster/retrieveFile", one);
		assertArrayEquals("x=1\n".getBytes(), got.getByteArray("content"));
		assertEquals("x=1\n", call("/serverCluster/retrieveConfigFileContent", one).getString("confFileContent"));
		MessageMap nope = map("serverName", "was02", "filePath", "/conf/nope");
		assertTrue(call("/serverCluster/retrieveFile", nope).getString("failMessage").contains("does not exist"));
		assertTrue(call("/serverCluster/retrieveConfigFileContent", nope).containsKey("failMessage"));

		// Ant patterns, relative to the server's folder
		List<String> xml = call("/serverCluster/retrieveFileListWithWildcard", map("serverName", "was02", "filePath", "conf/**/*.PROPERTIES"))
				.getStringList("fileList");
		// The pattern is relative to the server folder and matches regardless of case, since
		// .PROPERTIES finds a.properties; results come back with a leading slash.
		assertTrue(xml.toString(), xml.contains("/conf/a.properties"));
	}

	@Test
	public void copiesADocBase() throws Exception {
		// The archive is built under appext/<subdir> in java.io.tmpdir, which deleteDocbaseTemp
		// removes at the end.
		String subdir = "cluster-" + TestHome.OFFSET;
		MessageMap download = map("docBase", HOME + "/apps/demo", "subdir", subdir);
		// Called through the proxy because the answer is a DiskFile rather than a map; it is named
		// after the docBase's last path element plus .tar.gz.
		DiskFile archive = (DiskFile) RequestHandlerProxy.execute("/serverCluster/downloadDocBase", new Object[] { download });
		assertEquals("demo.tar.gz", archive.getFile().getName());
		MessageMap upload = map("docBase", HOME + "/servers/was02/apps/demo", "fileName", "demo.tar.gz");
		// The archive goes along as an extra argument, and an empty reply means it was unpacked at
		// the slave's docBase.
		assertTrue(call("/serverCluster/uploadDocBase", upload, archive).keyList().isEmpty());
		assertEquals(Files.readString(new File(HOME, "apps/demo/WEB-INF/web.xml").toPath()), read("was02", "/apps/demo/WEB-INF/web.xml"));
		File again = File.createTempFile("demo", ".tar.gz");
		// An existing docBase is refused before the archive is read, so an empty temporary file is
		// enough here.
		assertEquals("docBase already exists.", call("/serverCluster/uploadDocBase", upload, new DiskFile("demo.tar.gz", again))
				.getString("failMessage"));
		again.delete();

		call("/serverCluster/deleteDocbaseTemp", download);
		assertFalse(new File(System.getProperty("java.io.tmpdir"), "appext/" + subdir).exists());
		// catalinaHome of a server is its folder under HOME/servers.
		assertEquals(HOME + "/servers/was02", call("/serverCluster/retrieveCatalinaHome", map("serverName", "was02")).getString("catalinaHome"));
	}

	@Test
	public void syncsAContextDescriptor() throws Exception {
		String demo = "/conf/Catalina/localhost/demo.xml";
		write("was02", demo, "<Context reloadable=\"true\"/>");
		MessageMap master = call("/serverCluster/retrieveApplicationDescriptorContents", map("serverName", "was01", "applicationName", "demo"));
		MessageMap compare = map("serverName", "was02", "applicationName", "demo");
		compare.putByteArray("masterContents", master.getByteArray("contents"));
		// The slave's descriptor was written with different content, so the comparison fails.
		assertFalse(call("/serverCluster/compareApplicationDescriptorContents", compare).getBoolean("equals"));

		MessageMap update = map("serverName", "was02", "applicationName", "demo");
		update.putByteArray("contents", master.getByteArray("contents"));
		update.putLong("lastModified", master.getLong("lastModified"));
		call("/serverCluster/updateApplicationDescriptorContents", update);
		assertEquals(read("was01", demo), read("was02", demo));
		assertEquals(file("was01", demo).lastModified(), file("was02", demo).lastModified());
		assertEquals(2, file("was02", "/history" + demo).list().length); // before and after
		// Indenting with a newline and a tab instead of four spaces still compares equal, so this
		// whitespace between tags is ignored.
		compare.putByteArray("masterContents", read("was01", demo).replace("    <", "\n\t<").getBytes());
		assertTrue(call("/serverCluster/compareApplicationDescriptorContents", compare).getBoolean("equals"));

		update.putString("applicationName", "nope"); // no descriptor: nothing is written
		call("/serverCluster/updateApplicationDescriptorContents", update);
		assertFalse(file("was02", "/conf/Catalina/localhost/nope.xml").exists());
		// A missing descriptor on the master throws instead of answering with failMessage.
		assertThrows(Exception.class, () -> call("/serverCluster/retrieveApplicationDescriptorContents",
				map("serverName", "was01", "applicationName", "nope")));
	}
}
