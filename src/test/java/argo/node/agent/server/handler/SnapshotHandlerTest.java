/*
 * Exercises the agent's /snapshot endpoints on the stopped servers was01, ee01 and web01. Each
 * test makes, browses, deletes, restores or rolls back a snapshot. Before each test, six
 * configuration and content files are read into standIn. Afterwards they are written back, and the
 * files and directories that tests create are deleted, so each test starts from the same tree. The
 * helpers on, createWas and createWeb build the request maps. A snapshot lands in
 * <server>/snapshot/<snapshotDt>. The reply of restoreSnapshot is passed back whole to
 * rollbackRestoration, and its backupBaseDir to deleteBackupForRestore.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.TestHome.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import argo.agent.common.message.MessageMap;
import argo.node.agent.server.status.ProcessStatusManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Snapshots of the stopped stand-ins was01, ee01 and web01: made, browsed, deleted, restored and rolled back.
 */
public class SnapshotHandlerTest {

	static final File WAS = new File(HOME, "servers/was01"), EE = new File(HOME, "servers/ee01"), WEB = new File(HOME, "servers/web01");
	/**
	 * SESSION, the two vhost files and LATER_APP do not exist on the untouched servers. Tests
	 * create them, and putBackStandIn deletes them instead of restoring them.
	 */
	static final File WEB_XML = new File(HOME, "apps/demo/WEB-INF/web.xml"), CONTEXT = new File(WAS, "conf/context.xml"),
			DEMO = new File(WAS, "conf/Catalina/localhost/demo.xml"), SESSION = new File(WAS, "conf/session.conf"),
			INDEX = new File(WEB, "htdocs/index.html"), HTTPD = new File(WEB, "conf/httpd.conf"),
			URIMAP = new File(WEB, "conf/extra/uriworkermap/uriworkermap_vhost_default.properties"),
			NEW_VHOST = new File(WEB, "conf/extra/vhost/vhost_new.conf"), KEPT_VHOST = new File(WEB, "conf/extra/vhost/vhost_kept.conf"),
			LATER_APP = new File(WAS, "conf/Catalina/localhost/myxmlapp.xml"), SITE = new File(HOME, "site");
	/**
	 * An instance field, so JUnit 4's new instance per test method gives each test an empty map.
	 */
	final Map<File, byte[]> standIn = new HashMap<File, byte[]>();

	@BeforeClass
	public static void serversStopped() throws Exception {
		// Waits up to about 10 s for the status pool to drop was01's pid, and continues at the
		// limit either way.
		for (int i = 0; i < 100 && ProcessStatusManager.getProcessStatus("was01").getPid() >= 0; i++) {
			Thread.sleep(100);
		}
	}

	@Before
	public void keepStandIn() throws Exception {
		// Only these six files are saved and written back after the test.
		for (File f : new File[] { WEB_XML, CONTEXT, DEMO, INDEX, HTTPD, URIMAP }) {
			standIn.put(f, Files.readAllBytes(f.toPath()));
		}
	}

	@After
	public void putBackStandIn() throws Exception {
		for (Map.Entry<File, byte[]> e : standIn.entrySet()) {
			Files.write(e.getKey().toPath(), e.getValue());
		}
		SESSION.delete(); // was01 has none
		NEW_VHOST.delete();
		KEPT_VHOST.delete();
		LATER_APP.delete();
		// Removes the snapshot directories, the external site and the web history copy.
		// FileUtils.deleteDirectory returns quietly for a path that does not exist.
		for (File dir : new File[] { SITE, new File(WAS, "snapshot"), new File(EE, "snapshot"), new File(WEB, "snapshot"), new File(HOME, "tmp/snapshot"),
				new File(WEB, "history/conf/extra/vhost/vhost_new.conf") }) {
			FileUtils.deleteDirectory(dir);
		}
	}

	/**
	 * serverName and snapshotDt are put after the pairs, so they replace any same key in
	 * keyValues.
	 */
	static MessageMap on(String server, String dt, String... keyValues) {
		MessageMap param = map(keyValues);
		param.putString("serverName", server);
		param.putString("snapshotDt", dt);
		return param;
	}

	/**
	 * syncFileList holds configuration paths relative to the server directory. source asks for
	 * application sources to be copied. The only application given is /demo as a WAR with its
	 * descriptor.
	 */
	static MessageMap createWas(String server, String dt, boolean source, String... syncFiles) throws Exception {
		MessageMap param = on(server, dt);
		param.putStringList("syncFileList", new ArrayList<String>(Arrays.asList(syncFiles)));
		param.putBoolean("source", source);
		MessageMap demo = map("path", "/demo", "applicationType", "war");
		demo.putBoolean("applicationDescriptorYn", true);
		param.putMessageMapList("applications", Arrays.asList(demo));
		return param;
	}

	static MessageMap createWeb(String dt, String... syncFiles) {
		MessageMap param = on("web01", dt);
		param.putStringList("syncFileList", new ArrayList<String>(Arrays.asList(syncFiles)));
		// Asks for the document roots to be copied into the snapshot.
		param.putBoolean("htdocs", true);
		return param;
	}

	static String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}

	@Test
	public void wasSnapshotIsMadeAndBrowsed() throws Exception {
		MessageMap param = createWas("was01", "1", true, "conf/server.xml", "conf/context.xml");
		assertEquals("{}", call("/snapshot/createSnapshot/was", param).toString());
		File base = new File(WAS, "snapshot/1");
		// Shows the layout: context files under app/conf/std, sources under app/source/sourceN,
		// and app-info.xml mapping source1/demo back to its original path.
		assertEquals(read(DEMO), read(new File(base, "app/conf/std/demo.xml")));
		assertEquals(read(WEB_XML), read(new File(base, "app/source/source1/demo/WEB-INF/web.xml")));
		assertTrue(read(new File(base, "app/app-info.xml")).contains("<path>source1/demo</path><original-path>" + HOME + "/apps/demo<"));

		MessageMap detail = call("/snapshot/retrieveSnapshotDetail/was", on("was01", "1"));
		// Sorted into a TreeSet because only the set of paths is checked, not their order. Paths
		// come back with a leading slash.
		assertEquals("[/conf/context.xml, /conf/server.xml]", new TreeSet<String>(detail.getStringList("serverConfigList")).toString());
		assertEquals("[{path=/demo, type=WAR, docBase=" + HOME + "/apps/demo}]", detail.getMessageMapList("applicationMapList").toString());
		// filePath is taken relative to the snapshot directory, as in config/conf/context.xml.
		assertEquals(read(CONTEXT), call("/snapshot/retrieveFileContent", on("was01", "1", "filePath", "config/conf/context.xml")).getString("confFileContent"));
		// A path that climbs out with .. is refused with a message that names it.
		assertEquals("Invalid file path [../../conf/server.xml]",
				call("/snapshot/retrieveFileContent", on("was01", "1", "filePath", "../../conf/server.xml")).getString("failMessage"));
		assertTrue(call("/snapshot/retrieveSnapshotDetail/was", on("was01", "2")).getString("failMessage").contains("does not exist"));

		// a taken date is refused before the files are checked, so a mistaken file list leaves that snapshot alone
		assertEquals("Snapshot is already created at the same time.",
				call("/snapshot/createSnapshot/was", createWas("was01", "1", false, "conf/none.xml")).getString("failMessage"));
		// The refused request left snapshot 1 in place.
		assertTrue(base.isDirectory());
		// A listed file that does not exist fails the request, and no snapshot/2 directory is left
		// behind.
		assertEquals("The server config[" + WAS + "/conf/none.xml] does not exist.",
				call("/snapshot/createSnapshot/was", createWas("was01", "2", false, "conf/none.xml")).getString("failMessage"));
		assertFalse(new File(WAS, "snapshot/2").exists());
		param = createWas("was01", "2", false, "conf/server.xml");
		param.putBoolean("sessionYn", true); // was01 has no conf/session.conf
		// A failed session.conf copy also removes the partly made snapshot/2.
		assertTrue(call("/snapshot/createSnapshot/was", param).getString("failMessage").startsWith("Fail to copy " + SESSION));
		assertFalse(new File(WAS, "snapshot/2").exists());
	}

	@Test
	public void eeSnapshotKeepsEnterpriseXmlAndItsDeployments() throws Exception {
		MessageMap param = createWas("ee01", "1", true, "conf/server.xml");
		// No applications are sent. The enterprise.xml bytes go in as argoeeContents, and
		// sessionYn copies conf/session.conf into config/conf.
		param.putMessageMapList("applications", new ArrayList<MessageMap>());
		param.putByteArray("argoeeContents", Files.readAllBytes(new File(EE, "conf/enterprise.xml").toPath()));
		param.putBoolean("sessionYn", true);
		assertEquals("{}", call("/snapshot/createSnapshot/was", param).toString());
		assertEquals(read(new File(EE, "conf/session.conf")), read(new File(EE, "snapshot/1/config/conf/session.conf")));
		assertTrue(new File(EE, "snapshot/1/app/conf/ee/enterprise.xml").isFile());
		// The jar is copied to source1 even with an empty applications list, and the detail lists
		// it as an EJB with an empty path.
		assertArrayEquals(Files.readAllBytes(new File(HOME, "apps/ejb1.jar").toPath()),
				Files.readAllBytes(new File(EE, "snapshot/1/app/source/source1/ejb1.jar").toPath()));
		assertEquals("[{path=, type=EJB, docBase=" + HOME + "/apps/ejb1.jar}]",
				call("/snapshot/retrieveSnapshotDetail/was", on("ee01", "1")).getMessageMapList("applicationMapList").toString());
		MessageMap plain = createWas("ee01", "2", false); // no argoeeContents: the server's own enterprise.xml is kept
		plain.putMessageMapList("applications", new ArrayList<MessageMap>());
		assertEquals("{}", call("/snapshot/createSnapshot/was", plain).toString());
		assertEquals(read(new File(EE, "conf/enterprise.xml")), read(new File(EE, "snapshot/2/app/conf/ee/enterprise.xml")));
	}

	@Test
	public void webSnapshotKeepsTheDocumentRoots() throws Exception {
		MessageMap reply = call("/snapshot/createSnapshot/web", createWeb("1", "conf/httpd.conf", "conf/extra/vhost/vhost_default.conf"));
		// The reply names each document root by its kind, here nonSsl. Its files are stored under
		// docs/nonSsl/<last directory name>.
		assertEquals("[{nonSsl=" + WEB + "/htdocs}]", reply.getMessageMapList("docRoots").toString());
		assertEquals(read(INDEX), read(new File(WEB, "snapshot/1/docs/nonSsl/htdocs/index.html")));
		assertEquals("[/conf/extra/vhost/vhost_default.conf, /conf/httpd.conf]",
				new TreeSet<String>(call("/snapshot/retrieveSnapshotDetail/web", on("web01", "1")).getStringList("serverConfigList")).toString());
	}

	@Test
	public void restoreGivesBackTheSnapshotAndRollbackWhatWasBefore() throws Exception {
		call("/snapshot/createSnapshot/was", createWas("was01", "1", true, "conf/context.xml"));
		call("/snapshot/createSnapshot/web", createWeb("1", "conf/httpd.conf", "conf/extra/vhost/vhost_default.conf",
				"conf/extra/uriworkermap/uriworkermap_vhost_default.properties"));
		File[] files = { WEB_XML, CONTEXT, DEMO, INDEX, HTTPD, URIMAP };
		Map<File, String> snapshot = new HashMap<File, String>(), before = new HashMap<File, String>();
		// snapshot keeps each file's content as the snapshot holds it, and before keeps the
		// content after a marker is appended.
		for (File f : files) {
			snapshot.put(f, read(f));
			// httpd.conf gets a # comment, and the other files get an XML comment.
			Files.writeString(f.toPath(), read(f) + (f == HTTPD ? "# changed\n" : "<!-- changed -->\n"));
			before.put(f, read(f));
		}
		Files.writeString(NEW_VHOST.toPath(), "# made after the snapshot\n");
		Files.writeString(KEPT_VHOST.toPath(), "# made after the snapshot, kept by web01_excluded\n");
		String laterApp = "<Context docBase=\"" + HOME + "/apps/hello.war\" path=\"/myxmlapp\" crossContext=\"true\"/>";
		Files.writeString(LATER_APP.toPath(), laterApp); // deployed after the snapshot

		MessageMap restore = map("snapshotDt", "1");
		restore.putStringList("serverNameList", Arrays.asList("was01", "web01"));
		// The key <server>_excluded carries glob patterns of paths that the restore leaves alone.
		restore.putStringList("web01_excluded", Arrays.asList("/conf/extra/vhost/*_kept.conf"));
		restore.putMessageMap("htdocsMapPerServer", new MessageMap());
		// Gives each server's document roots by kind, telling the restore where htdocs go back.
		restore.getMessageMap("htdocsMapPerServer").putMessageMap("web01", map("nonSsl", WEB + "/htdocs"));
		MessageMap reply = call("/snapshot/restoreSnapshot", restore);
		for (File f : files) {
			assertEquals(f.getPath(), snapshot.get(f), read(f));
		}
		// Files absent from the snapshot are removed unless they match the exclusion, which is why
		// KEPT_VHOST survives.
		assertFalse(NEW_VHOST.exists() || LATER_APP.exists());
		assertTrue(KEPT_VHOST.exists());

		// The rollback returns both changed content and removed files, then deletes the backup
		// directory.
		assertTrue(call("/snapshot/rollbackRestoration", reply).getBoolean("rollbackYn"));
		for (File f : files) {
			assertEquals(f.getPath(), before.get(f), read(f));
		}
		assertTrue(NEW_VHOST.exists());
		assertEquals(laterApp, read(LATER_APP));
		assertFalse(new File(reply.getString("backupBaseDir")).exists());

		// A second restore. Its backup is this time deleted by deleteBackupForRestore instead of
		// being rolled back.
		reply = call("/snapshot/restoreSnapshot", restore); // kept this time
		assertEquals(snapshot.get(DEMO), read(DEMO));
		assertEquals("{}", call("/snapshot/deleteBackupForRestore", map("backupBaseDir", reply.getString("backupBaseDir"))).toString());
		assertFalse(new File(reply.getString("backupBaseDir")).exists());

		restore.putString("snapshotDt", "2");
		// A missing snapshot fails with the path of was01's snapshot directory, the first server
		// in the list.
		assertTrue(call("/snapshot/restoreSnapshot", restore).getString("failMessage").contains("snapshot directory[" + WAS + "/snapshot/2] does not exist"));
	}

	@Test
	public void htdocsOfADocumentRootOutsideTheServerAreRestoredAndRolledBack() throws Exception {
		call("/snapshot/createSnapshot/web", createWeb("1", "conf/httpd.conf", "conf/extra/vhost/vhost_default.conf",
				"conf/extra/uriworkermap/uriworkermap_vhost_default.properties"));
		File index = new File(SITE, "htdocs/index.html");
		FileUtils.writeStringToFile(index, read(INDEX) + "<!-- changed -->\n", "UTF-8");
		String before = read(index);

		MessageMap restore = map("snapshotDt", "1");
		restore.putStringList("serverNameList", Arrays.asList("web01"));
		restore.putMessageMap("htdocsMapPerServer", new MessageMap());
		// The document root is given outside the server, so the snapshot's index.html is written
		// into SITE/htdocs.
		restore.getMessageMap("htdocsMapPerServer").putMessageMap("web01", map("nonSsl", SITE + "/htdocs"));
		MessageMap reply = call("/snapshot/restoreSnapshot", restore);
		assertEquals(read(INDEX), read(index));
		assertTrue(call("/snapshot/rollbackRestoration", reply).getBoolean("rollbackYn"));
		assertEquals(before, read(index));
	}

	@Test
	public void sessionInvalidRestoresTheContextWithoutSessionClustering() throws Exception {
		// Adds session-clustering Manager and Valve elements before <WatchedResource>, so the
		// snapshotted context.xml contains them.
		String clustered = read(CONTEXT).replace("<WatchedResource>",
				"<Manager className=\"zodiac.cluster.ZodiacManager\"/><Valve className=\"zodiac.cluster.ZodiacValve\"/><WatchedResource>");
		Files.writeString(CONTEXT.toPath(), clustered);
		Files.writeString(SESSION.toPath(), "primary.port=2\n");
		MessageMap param = createWas("was01", "1", false, "conf/context.xml");
		param.putBoolean("sessionYn", true);
		call("/snapshot/createSnapshot/was", param);
		// Changing globalDS to laterDS lets the assertions tell the restored context from the
		// current one.
		String before = clustered.replace("globalDS", "laterDS");
		Files.writeString(CONTEXT.toPath(), before);
		Files.writeString(SESSION.toPath(), "primary.port=1\n");

		MessageMap restore = map("snapshotDt", "1");
		restore.putStringList("serverNameList", Arrays.asList("was01"));
		restore.putBoolean("sessionInvalid", true);
		MessageMap reply = call("/snapshot/restoreSnapshot", restore);
		// The restored context keeps the snapshot's content but loses every zodiac element.
		// session.conf stays at port 1, the current value, not the snapshot's 2.
		assertTrue(read(CONTEXT).contains("jdbc/globalDS"));
		assertFalse(read(CONTEXT).contains("zodiac"));
		assertEquals("primary.port=1\n", read(SESSION));
		assertTrue(call("/snapshot/rollbackRestoration", reply).getBoolean("rollbackYn"));
		// Rollback brings back the current context, with its clustering elements.
		assertEquals(before, read(CONTEXT));
	}

	@Test
	public void sessionInvalidRestoresAContextThatIsNotWellFormedAsItIs() throws Exception {
		// A context that is not well-formed XML is snapshotted as it is.
		Files.writeString(CONTEXT.toPath(), "<Context>\n");
		call("/snapshot/createSnapshot/was", createWas("was01", "1", false, "conf/context.xml"));
		Files.writeString(CONTEXT.toPath(), "<Context/>\n");

		MessageMap restore = map("snapshotDt", "1");
		restore.putStringList("serverNameList", Arrays.asList("was01"));
		restore.putBoolean("sessionInvalid", true);
		call("/snapshot/restoreSnapshot", restore);
		// With sessionInvalid, the malformed file comes back unchanged instead of having its
		// clustering removed.
		assertEquals("<Context>\n", read(CONTEXT));
		assertEquals("[context.xml]", Arrays.toString(new File(WAS, "snapshot/1/config/conf").list())); // the snapshot keeps its file
	}

	@Test
	public void snapshotsAreDeletedOneOrAll() throws Exception {
		assertEquals("{}", call("/snapshot/createSnapshot/was", createWas("was01", "1", false)).toString());
		call("/snapshot/createSnapshot/was", createWas("was01", "2", false));
		// A snapshot made with no sync files lists no server configuration.
		assertEquals("[]", call("/snapshot/retrieveSnapshotDetail/was", on("was01", "1")).getStringList("serverConfigList").toString());
		assertEquals("{}", call("/snapshot/deleteSnapshot", on("was01", "1")).toString());
		// Deleting snapshot 1 leaves only 2.
		assertEquals("[2]", Arrays.toString(new File(WAS, "snapshot").list()));
		FileUtils.writeStringToFile(new File(SITE, "kept.txt"), "kept", "UTF-8"); // only snapshots are deleted
		assertEquals("Fail to delete snapshot directory[" + WAS + "/snapshot/../../../site]",
				call("/snapshot/deleteSnapshot", on("was01", "../../../site")).getString("failMessage"));
		assertTrue(new File(SITE, "kept.txt").exists());
		// An empty snapshot date deletes the whole snapshot directory.
		assertEquals("{}", call("/snapshot/deleteSnapshot", on("was01", "")).toString());
		assertFalse(new File(WAS, "snapshot").exists());
	}
}
