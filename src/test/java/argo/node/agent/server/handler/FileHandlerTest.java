/*
 * Tests the /file jobs for browsing, uploading and copying under the test home, mostly inside
 * servers/was01. Upload calls pass a DiskFile after the parameter map; upload() builds it from a
 * temp file. Errors the handler throws come back wrapped in InvocationTargetException, and fails()
 * returns the message of the cause. Copy's failures come back instead in the reply's message
 * field.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.TestHome.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class FileHandlerTest {

	private static final String WAS = HOME + "/servers/was01";

	/**
	 * Flattens a list to name:type pairs, each followed by a space, such as "a:D c.txt:F "; D
	 * marks a folder and F a file.
	 */
	private static String names(List<MessageMap> files) {
		StringBuilder sb = new StringBuilder();
		for (MessageMap f : files) {
			sb.append(f.getString("name")).append(':').append(f.getString("type")).append(' ');
		}
		return sb.toString();
	}

	/**
	 * deleteOnExit removes the temp file if the handler leaves it. The stored name comes from
	 * uploadFileName, not from a.txt.
	 */
	private static DiskFile upload(String text) throws Exception {
		File tmp = File.createTempFile("upload", ".tmp");
		tmp.deleteOnExit();
		Files.writeString(tmp.toPath(), text);
		return new DiskFile("a.txt", tmp);
	}

	/**
	 * Returns only the cause's message, so asserts compare the handler's own text.
	 */
	private static String fails(String command, MessageMap param, Object... more) {
		return assertThrows(InvocationTargetException.class, () -> call(command, param, more)).getCause().getMessage();
	}

	@Test
	public void listsRootsFoldersAndFiles() throws Exception {
		// The root listing is the single folder /.
		assertEquals("/:D ", names(call("/file/retrieveRootFileList", map()).getMessageMapList("fileList")));
		// folders first, then files, each sorted by name; hidden files left out
		File dir = new File(HOME, "browse");
		for (String name : new String[] { "b/", "a/", "z.txt", "c.txt", ".hidden" }) {
			File f = new File(dir, name);
			// Names ending in / become folders. Creation fails the assert if browse is already
			// there.
			assertTrue(name.endsWith("/") ? f.mkdirs() : f.createNewFile());
		}
		assertEquals("a:D b:D c.txt:F z.txt:F ",
				names(call("/file/retrieveFileList", map("parentDir", dir.getPath())).getMessageMapList("fileList")));
		MessageMap xml = call("/file/retrieveFile", map("path", WAS + "/conf/server.xml"));
		assertEquals("F", xml.getString("type"));
		assertEquals(new File(WAS, "conf/server.xml").length(), xml.getLong("size"));
		assertEquals("D", call("/file/retrieveFile", map("path", WAS + "/conf")).getString("type"));
		assertEquals(HOME.getPath(), call("/file/getLenaHome", map()).getString("lenaHome"));
		assertEquals(HOME.getPath(), call("/file/getRootPath", map()).getString("lenaHome"));
		// A plain file given as parentDir makes the listing throw.
		assertEquals("[" + WAS + "/env.sh] is not a directory", fails("/file/retrieveFileList", map("parentDir", WAS + "/env.sh")));
	}

	@Test
	public void uploadKeepsTheFileWhereAsked() throws Exception {
		DiskFile file = upload("one");
		MessageMap reply = call("/file/upload", map("uploadPath", WAS + "/webapps", "uploadFileName", "one.txt"), file);
		assertEquals("Upload Successful!", reply.getString("message"));
		// isRenamed shows the temp file was moved to the target rather than copied.
		assertTrue(file.isRenamed());
		assertEquals("one", Files.readString(new File(WAS, "webapps/one.txt").toPath()));
		// The write check's empty.txt probe does not stay behind.
		assertFalse(new File(WAS, "webapps/empty.txt").exists());
		call("/file/uploadForServer", map("serverName", "was01", "subPath", "/conf", "uploadFileName", "two.txt"), upload("two"));
		assertEquals("two", Files.readString(new File(WAS, "conf/two.txt").toPath()));
		File mine = new File(WAS, "conf/empty.txt"); // the user's own file: the write check leaves it alone
		Files.writeString(mine.toPath(), "mine");
		call("/file/uploadForServer", map("serverName", "was01", "subPath", "/conf", "uploadFileName", "three.txt"), upload("three"));
		assertEquals("mine", Files.readString(mine.toPath()));
		// Only the user's empty.txt remains in conf.
		assertEquals(1, new File(WAS, "conf").list((dir, name) -> name.startsWith("empty")).length);
		mine.delete();

		// An upload name containing ../ is refused.
		assertEquals("Invalid upload file name : ../x.txt",
				fails("/file/upload", map("uploadPath", WAS + "/webapps", "uploadFileName", "../x.txt"), upload("x")));
		// The message joins subPath and the file name.
		assertEquals("Invalid upload path : /../../x.txt",
				fails("/file/uploadForServer", map("serverName", "was01", "subPath", "/../..", "uploadFileName", "x.txt"), upload("x")));
		// A folder that does not exist fails the write check.
		assertEquals("You do not have write permmision",
				fails("/file/upload", map("uploadPath", WAS + "/nowhere", "uploadFileName", "x.txt"), upload("x")));
		// Nothing is written one level up.
		assertFalse(new File(HOME, "servers/x.txt").exists());
	}

	@Test
	public void copyHonoursOverwrite() throws Exception {
		String src = WAS + "/conf/context.xml";
		String dest = WAS + "/webapps/context-copy.xml";
		MessageMap copy = map("sourceFilePath", src, "destinationFilePath", dest);
		assertEquals("File is copied successful!", call("/file/copy", copy).getString("message"));
		Files.writeString(new File(dest).toPath(), "changed");
		// Without overwrite, an existing destination is kept and reported in message rather than
		// thrown.
		assertEquals("Destination file is aleady exists.", call("/file/copy", copy).getString("message"));
		assertEquals("changed", Files.readString(new File(dest).toPath()));
		// With overwrite true, the copy replaces the changed destination.
		copy.putBoolean("overwrite", true);
		call("/file/copy", copy);
		assertEquals(Files.readString(new File(src).toPath()), Files.readString(new File(dest).toPath()));
		// A missing source is also reported in message.
		assertEquals("Source file doesn't exist.",
				call("/file/copy", map("sourceFilePath", WAS + "/conf/none.xml", "destinationFilePath", dest)).getString("message"));
	}
}
