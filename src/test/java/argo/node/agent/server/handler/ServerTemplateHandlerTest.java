/*
 * Tests the /serverTemplate handlers on a server of its own, created once before all tests and
 * deleted after them, so the tests share its versions folder, history and files. A version names
 * the current state of the files matched by includeFiles; download zips those files with a
 * lena-template.ver entry and keeps the zip as versions/<version>.zip. restoreVersion, upload and
 * the version commands work from those zips, and the tests check that files outside the server
 * folder are never reached. Handlers returning a DiskFile go through execute, others through
 * TestHome.call, and failures either come back as failMessage or are thrown, wrapped in
 * InvocationTargetException.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.OFFSET;
import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.TestHome.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;
import argo.agent.common.reflection.RequestHandlerProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server template jobs on a lena-se server of its own, made (and removed) through the installer, so that
 * uploads and restores leave the home's shared servers alone.
 */
public class ServerTemplateHandlerTest {

	/**
	 * FILES is a comma-separated list of server-relative paths, each starting with "/".
	 */
	private static final String ID = "tpl" + OFFSET, FILES = "/conf/server.xml,/bin/setenv.sh";
	private static final File DIR = new File(HOME, "servers/" + ID);

	@BeforeClass
	public static void create() throws Exception {
		// Type T with port 18518 plus OFFSET, installed under HOME/servers, so the new server's
		// folder is DIR.
		call("/install/createServer", map("serverType", "T", "serverId", ID, "servicePort", "" + (18518 + OFFSET), "runUser",
				"tester", "installRootPath", HOME + "/servers"));
	}

	@AfterClass
	public static void delete() throws Exception {
		call("/install/deleteServer", map("serverType", "T", "serverName", ID));
	}

	private static MessageMap tpl(String... keyValues) {
		MessageMap param = map(keyValues);
		param.putString("serverName", ID);
		return param;
	}

	/**
	 * For handlers whose answer is not a map; their exceptions arrive wrapped in
	 * InvocationTargetException, whose cause the tests check.
	 */
	private static Object execute(String command, Object... args) throws Exception {
		return RequestHandlerProxy.execute("/serverTemplate/" + command, args);
	}

	private static String read(String path) throws Exception {
		// Decodes with the platform default charset, unlike the other tests' UTF-8 reads.
		return new String(Files.readAllBytes(new File(DIR, path).toPath()));
	}

	/**
	 * Takes alternating entry names and contents; a trailing name without content is skipped by
	 * the i + 1 bound.
	 */
	private static File zip(String... entries) throws Exception {
		File zip = File.createTempFile("template", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i + 1 < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes());
			}
		}
		return zip;
	}

	@Test
	public void versions() throws Exception {
		// currentVersion only computes the version; download writes the zip.
		String v1 = call("/serverTemplate/currentVersion", tpl("includeFiles", FILES)).getString("currentVersion");
		DiskFile download = (DiskFile) execute("download", tpl("includeFiles", FILES));
		assertEquals(v1 + ".zip", download.getOriginalFileName());
		try (ZipFile zip = new ZipFile(download.getFile())) {
			assertEquals(v1, new String(zip.getInputStream(zip.getEntry("lena-template.ver")).readAllBytes()));
			assertEquals(read("conf/server.xml"), new String(zip.getInputStream(zip.getEntry("conf/server.xml")).readAllBytes()));
			// Two template files plus lena-template.ver, whose content is the version itself.
			assertEquals(3, zip.size());
		}
		// The snapshot is the stored versions/<v1>.zip, byte for byte the same as the download.
		DiskFile snapshot = (DiskFile) execute("downloadSnapshot", tpl("version", v1));
		assertArrayEquals(Files.readAllBytes(download.getFile().toPath()), Files.readAllBytes(snapshot.getFile().toPath()));
		assertTrue(call("/serverTemplate/retreiveVersionList", tpl()).toString().contains("templateVersion=" + v1 + ","));
		assertEquals(v1, call("/serverTemplate/retreiveVersion", tpl("templateVersion", v1)).getString("templateVersion"));

		String original = read("conf/server.xml");
		Files.write(new File(DIR, "conf/server.xml").toPath(), (original + "<!-- changed -->\n").getBytes());
		// Changing server.xml changes the version, and the download stores it as
		// versions/<v2>.zip.
		String v2 = call("/serverTemplate/currentVersion", tpl("includeFiles", FILES)).getString("currentVersion");
		execute("download", tpl("includeFiles", FILES));
		assertTrue(new File(DIR, "versions/" + v2 + ".zip").isFile());
		// Restoring the version that matches the current files answers {} without the success
		// message; restoring v1 rewrites server.xml and keeps the replaced file in the history.
		assertEquals("{}", call("/serverTemplate/restoreVersion", tpl("includeFiles", FILES, "templateVersion", v2)).toString());
		assertEquals("Upload Successful!", call("/serverTemplate/restoreVersion", tpl("includeFiles", FILES, "templateVersion", v1))
				.getString("message"));
		assertEquals(original, read("conf/server.xml"));
		assertEquals(v1, call("/serverTemplate/currentVersion", tpl("includeFiles", FILES)).getString("currentVersion"));
		assertTrue(new File(DIR, "history/conf/server.xml").list().length > 0);

		call("/serverTemplate/deleteVersion", tpl("templateVersion", v2));
		assertFalse(call("/serverTemplate/checkVersionExists", tpl("templateVersion", v2)).getBoolean("versionExists"));
		assertTrue(call("/serverTemplate/checkVersionExists", tpl("templateVersion", v1)).getBoolean("versionExists"));
		Files.write(new File(DIR, "conf/server.xml").toPath(), original.replace("<Server", "<Server ").getBytes());
		MessageMap deleteOld = tpl("includeFiles", FILES);
		deleteOld.putBoolean("deleteOldFiles", true);
		// getOriginalFileName ends in .zip, so v3 here is the file name in versions/; with
		// deleteOldFiles it is the only one left.
		String v3 = ((DiskFile) execute("download", deleteOld)).getOriginalFileName();
		assertTrue(new File(DIR, "versions").list().length == 1 && new File(DIR, "versions/" + v3).isFile());
	}

	@Test
	public void missingVersions() throws Exception {
		assertTrue(call("/serverTemplate/retreiveVersion", tpl("templateVersion", ID + "-1-1")).getString("failMessage")
				.startsWith("File doesn't exist."));
		assertEquals("Version file doesn't exists. '" + ID + "-1-1.zip'", call("/serverTemplate/restoreVersion",
				tpl("includeFiles", FILES, "templateVersion", ID + "-1-1")).getString("failMessage"));
		try {
			// downloadSnapshot throws instead of answering with failMessage.
			execute("downloadSnapshot", tpl("version", ID + "-1-1"));
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause().getMessage().startsWith("Version file doesn't exist."));
		}
	}

	@Test
	public void versionsStayInTheirFolder() throws Exception {
		// A zip beside versions/, which "../outside" would reach if the name were joined to that
		// folder as it stands.
		File outside = new File(DIR, "outside.zip");
		Files.copy(zip("conf/server.xml", "<Server/>").toPath(), outside.toPath());
		try {
			execute("downloadSnapshot", tpl("version", "../outside"));
			fail();
		} catch (InvocationTargetException e) {
			assertEquals("Invalid version : ../outside", e.getCause().getMessage());
		}
		String server = read("conf/server.xml");
		for (String command : new String[] { "restoreVersion", "retreiveVersion", "deleteVersion", "checkVersionExists" }) {
			// Each command answers only with failMessage, and server.xml stays as it was.
			assertEquals("{failMessage=Invalid version : ../outside}", call("/serverTemplate/" + command,
					tpl("includeFiles", FILES, "templateVersion", "../outside")).toString());
		}
		assertEquals(server, read("conf/server.xml"));
		// The file is still there, so deleteVersion did not remove it.
		assertTrue(outside.delete());
	}

	@Test
	public void broadFilterLeavesTheManagedFolders() throws Exception {
		execute("download", tpl("includeFiles", FILES)); // a version in versions/ and lena-template.ver
		String all = call("/serverTemplate/currentVersion", tpl("includeFiles", "/*")).getString("currentVersion");
		DiskFile download = (DiskFile) execute("download", tpl("includeFiles", "/*"));
		assertEquals(all + ".zip", download.getOriginalFileName());
		try (ZipFile zip = new ZipFile(download.getFile())) {
			assertTrue(zip.getEntry("conf/server.xml") != null);
			assertFalse(zip.stream().anyMatch(e -> e.getName().startsWith("versions/") || e.getName().startsWith("history/")));
		}
		String server = read("conf/server.xml");
		assertEquals("Upload Successful!", call("/serverTemplate/restoreVersion", tpl("includeFiles", "/*", "templateVersion", all))
				.getString("message"));
		assertEquals(server, read("conf/server.xml"));
		assertTrue(new File(DIR, "versions/" + all + ".zip").isFile());
	}

	@Test
	public void aFileThatCannotBeReadFailsTheDownload() throws Exception {
		File link = new File(DIR, "conf/gone.xml");
		// A link to a missing file cannot be read, so compression fails and no partial zip is left
		// under versions/.
		Files.createSymbolicLink(link.toPath(), new File(DIR, "conf/nowhere.xml").toPath());
		try {
			String version = call("/serverTemplate/currentVersion", tpl("includeFiles", "/conf/*")).getString("currentVersion");
			try {
				execute("download", tpl("includeFiles", "/conf/*"));
				fail();
			} catch (InvocationTargetException e) {
				assertTrue(e.getCause().getMessage().startsWith("Fail to compress the template files."));
			}
			assertFalse(new File(DIR, "versions/" + version + ".zip").exists());
		} finally {
			link.delete();
		}
	}

	@Test
	public void upload() throws Exception {
		// The upload is expected to put LOG_OUTPUT back to file and to empty container.id,
		// whatever the zip's setenv.sh holds.
		String setenv = read("bin/setenv.sh").replace("LOG_OUTPUT=file", "LOG_OUTPUT=console")
				+ "CATALINA_OPTS=\" ${CATALINA_OPTS} -Dcontainer.id=abc\"\n";
		// The middle part of the version is read as hexadecimal milliseconds: 18000000000 becomes
		// 0x18000000000, which the check below expects as server.xml's time stamp.
		File zip = zip("conf/server.xml", "<Server/>", "bin/setenv.sh", setenv, "lena-template.ver", ID + "-18000000000-10");
		MessageMap param = tpl("includeFiles", FILES);
		param.putBoolean("isTest", true);
		assertEquals("Upload Successful!", call("/serverTemplate/upload", param, new DiskFile("t.zip", zip)).getString("message"));
		// The uploaded zip is deleted once it is unpacked.
		assertFalse(zip.exists());
		assertEquals("<Server/>", read("conf/server.xml"));
		assertEquals(0x18000000000L, new File(DIR, "conf/server.xml").lastModified());
		assertTrue(read("bin/setenv.sh").contains("\nLOG_OUTPUT=file\n") && read("bin/setenv.sh").contains("-Dcontainer.id=\"\n"));

		// an entry outside the server folder: the files deleted before unpacking come back from the history
		String before = read("bin/setenv.sh");
		// The ../evil entry makes unpacking fail; the files deleted before unpacking come back
		// from the history and nothing appears beside the server folder.
		MessageMap bad = call("/serverTemplate/upload", tpl("includeFiles", FILES), new DiskFile("b.zip", zip("conf/server.xml", "x", "../evil", "x")));
		assertTrue(bad.getString("failMessage").startsWith("Error occured while decompress file"));
		assertEquals("<Server/>", read("conf/server.xml"));
		assertEquals(before, read("bin/setenv.sh"));
		assertFalse(new File(DIR.getParentFile(), "evil").exists());

		// a file that is no zip: nothing to unpack, the deleted files come back
		File text = File.createTempFile("template", ".zip");
		// Text that is no zip fails the same way, and server.xml keeps the content of the previous
		// upload.
		Files.writeString(text.toPath(), "not a zip");
		assertTrue(call("/serverTemplate/upload", tpl("includeFiles", FILES), new DiskFile("c.zip", text)).getString("failMessage")
				.startsWith("Error occured while decompress file"));
		assertEquals("<Server/>", read("conf/server.xml"));
	}

	@Test
	public void logOutput() throws Exception {
		// console comments out the -Xloggc line of setenv.sh, and file puts it back.
		MessageMap console = call("/serverTemplate/updateLogOutputEnv", tpl("logOutput", "console"));
		assertEquals("true console", console.getBoolean("success") + " " + console.getString("logOutput"));
		assertTrue(read("bin/setenv.sh").contains("\n#CATALINA_OPTS=\" ${CATALINA_OPTS} -Xloggc:${LOG_HOME}/gc_${INST_NAME}"));
		assertEquals("console", call("/serverTemplate/retrieveLogOutputEnv", tpl()).getString("logOutput"));
		call("/serverTemplate/updateLogOutputEnv", tpl("logOutput", "file"));
		assertTrue(read("bin/setenv.sh").contains("\nCATALINA_OPTS=\" ${CATALINA_OPTS} -Xloggc:${LOG_HOME}/gc_${INST_NAME}.log\""));
		assertEquals("file", call("/serverTemplate/retrieveLogOutputEnv", tpl()).getString("logOutput"));
		try {
			// For a server without setenv.sh the call throws, the message naming the path it
			// tried.
			call("/serverTemplate/retrieveLogOutputEnv", map("serverName", "ses01"));
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause().getMessage().contains("ses01/bin/setenv.sh"));
		}
	}
}
