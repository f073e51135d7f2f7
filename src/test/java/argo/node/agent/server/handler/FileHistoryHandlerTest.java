/*
 * Drives the file-history endpoints through TestHome.call on server homes under HOME/servers.
 * History is seeded by writing a config file, giving it a chosen modification time and copying it
 * with FileBackupUtil into the server's history folder. The tests check that listing filters
 * copies by date range and file type, and that detail, rollback and delete refuse names that leave
 * the history folder. They also check that a rollback first keeps the current file, and that a web
 * server rollback is undone when its configuration check fails. The test that overwrites was01's
 * server.xml puts the old text back in a finally block.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.TestHome.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import argo.agent.common.message.MessageMap;
import argo.node.agent.server.util.FileBackupUtil;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** History copies are made by FileBackupUtil, as the editing handlers do. */
public class FileHistoryHandlerTest {

	/** Writes the file with the given time (yyyyMMddHHmmssSSS) and keeps a history copy of it. */
	private static String version(String server, String rel, String stamp, String text) throws Exception {
		// The home is HOME/servers/<server>, and rel starts with "/", so new File(home, rel) still
		// lands inside that home.
		File home = new File(HOME, "servers/" + server);
		File file = new File(home, rel);
		Files.writeString(file.toPath(), text);
		// The listing test expects copies named with this same stamp, for example
		// server.xml_20240301000000000, so the time is set before the copy is made.
		file.setLastModified(new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(stamp).getTime());
		// The returned path is relative to the server home and starts with "/history/", which
		// deletesHistoryFiles appends to HOME/servers/ee01.
		return FileBackupUtil.createBackupFile(rel, "history", home.getPath());
	}

	private static String read(String server, String rel) throws Exception {
		// rel is joined by plain concatenation, so it must begin with "/".
		return Files.readString(new File(HOME, "servers/" + server + rel).toPath());
	}

	/**
	 * Takes alternating keys and values for the request and adds the serverName that every
	 * file-history request carries.
	 */
	private static MessageMap param(String server, String... keyValues) {
		MessageMap param = map(keyValues);
		param.putString("serverName", server);
		return param;
	}

	@Test
	public void listsDetailsAndRollsBack() throws Exception {
		// The rollbacks below overwrite the live server.xml, so its text is saved here and written
		// back even if an assertion fails.
		String original = read("was01", "/conf/server.xml");
		try {
			listDetailAndRollBack();
		} finally {
			Files.writeString(new File(HOME, "servers/was01/conf/server.xml").toPath(), original);
		}
	}

	private void listDetailAndRollBack() throws Exception {
		// Three copies dated 1 Jan, 1 Feb and 1 Mar give the date filter something to cut.
		version("was01", "/conf/server.xml", "20240101000000000", "<Server v='1'/>");
		version("was01", "/conf/server.xml", "20240201000000000", "<Server v='2'/>");
		version("was01", "/conf/server.xml", "20240301000000000", "<Server v='3'/>");
		// The range 15 Jan to 31 Dec drops the January copy, so server.xml lists only [Mar, Feb],
		// newest first.
		MessageMap list = param("was01", "fromDate", "20240115000000000", "toDate", "20241231000000000");
		list.putStringList("fileTypeList", Arrays.asList("Server", "Context"));
		List<MessageMap> files = call("/fileHistory/retrieveConfigFileHistoryList", list).getMessageMapList("historyFiles");
		// The five entries cover every Server and Context file of was01, including files that have
		// no copies, such as context.xml at index 3 with an empty list.
		assertEquals(5, files.size());
		assertEquals("Server /conf/server.xml [server.xml_20240301000000000, server.xml_20240201000000000]",
				files.get(0).getString("fileType") + " " + files.get(0).getString("filePath") + " " + files.get(0).getStringList("historyFileList"));
		assertEquals("Context /conf/context.xml []", files.get(3).getString("fileType") + " " + files.get(3).getString("filePath") + " "
				+ files.get(3).getStringList("historyFileList"));
		list = param("was01", "fromDate", "20240115000000000"); // no upper date
		list.putStringList("fileTypeList", Arrays.asList("Server"));
		List<String> names = call("/fileHistory/retrieveConfigFileHistoryList", list).getMessageMapList("historyFiles").get(0).getStringList("historyFileList");
		assertTrue(names.toString(), names.contains("server.xml_20240301000000000") && !names.contains("server.xml_20240101000000000"));

		// The reply ends with a newline that the written text lacks, so the expected content has
		// one added.
		MessageMap detail = call("/fileHistory/retrieveConfigFileHistoryDetail",
				param("was01", "filePath", "/conf/server.xml", "fileName", "server.xml_20240101000000000"));
		assertTrue(detail.getBoolean("result"));
		assertEquals("<Server v='1'/>\n", detail.getString("confFileContent"));
		// An unknown history name fails, and the message quotes the name.
		detail = call("/fileHistory/retrieveConfigFileHistoryDetail", param("was01", "filePath", "/conf/server.xml", "fileName", "nope"));
		assertFalse(detail.getBoolean("result"));
		assertTrue(detail.getString("message"), detail.getString("message").contains("nope"));
		// A name that climbs out of the history folder is refused, and the message quotes both the
		// path and the name.
		detail = call("/fileHistory/retrieveConfigFileHistoryDetail", param("was01", "filePath", "/conf/server.xml", "fileName", "../../../conf/context.xml"));
		assertFalse(detail.getBoolean("result"));
		assertEquals("Invalid file path [/conf/server.xml], [../../../conf/context.xml]", detail.getString("message"));

		// the current file is kept in the history before the old one is put back
		Files.writeString(new File(HOME, "servers/was01/conf/server.xml").toPath(), "<Server v='4'/>");
		MessageMap rollback = param("was01", "filePath", "/conf/server.xml", "historyFileName", "server.xml_20240101000000000");
		File history = new File(HOME, "servers/was01/history/conf/server.xml");
		// The count before the rollback lets the next check see exactly one new copy, the "v4"
		// text kept before the January copy is put back.
		int kept = history.list().length;
		assertTrue(call("/fileHistory/rollbackConfigFileHistory", rollback).getBoolean("result"));
		assertEquals("<Server v='1'/>", read("was01", "/conf/server.xml"));
		assertEquals(kept + 1, history.list().length);
		// A well-formed name with no matching copy fails.
		rollback.putString("historyFileName", "server.xml_20200101000000000");
		assertFalse(call("/fileHistory/rollbackConfigFileHistory", rollback).getBoolean("result"));
		rollback.putString("historyFileName", "../../../conf/context.xml"); // only names in the history are put back
		assertEquals("Invalid file path [/conf/server.xml], [../../../conf/context.xml]",
				call("/fileHistory/rollbackConfigFileHistory", rollback).getString("failMessage"));
		// Neither failed rollback touched the file, so it still holds the January text.
		assertEquals("<Server v='1'/>", read("was01", "/conf/server.xml"));
	}

	@Test
	public void webServerRollbackRunsConfigtest() throws Exception {
		// The January copy is the file's present good text, and the February copy adds an unknown
		// directive.
		String good = read("web01", "/conf/extra/httpd-default.conf");
		version("web01", "/conf/extra/httpd-default.conf", "20240101000000000", good);
		version("web01", "/conf/extra/httpd-default.conf", "20240201000000000", good + "\nNoSuchDirective on\n");
		String current = good + "\n# current\n";
		Files.writeString(new File(HOME, "servers/web01/conf/extra/httpd-default.conf").toPath(), current);

		// serverType "A" takes the web-server route. The February copy fails the check, the
		// failMessage quotes the directive, and the file keeps the text it had before.
		MessageMap rollback = param("web01", "serverType", "A", "filePath", "/conf/extra/httpd-default.conf", "historyFileName",
				"httpd-default.conf_20240201000000000");
		MessageMap reply = call("/fileHistory/rollbackConfigFileHistory", rollback);
		assertFalse(reply.getBoolean("result"));
		assertTrue(reply.getString("failMessage"), reply.getString("failMessage").contains("NoSuchDirective"));
		assertEquals(current, read("web01", "/conf/extra/httpd-default.conf"));

		// The January copy passes the check, so the rollback succeeds and the good text is back.
		rollback.putString("historyFileName", "httpd-default.conf_20240101000000000");
		assertTrue(call("/fileHistory/rollbackConfigFileHistory", rollback).getBoolean("result"));
		assertEquals(good, read("web01", "/conf/extra/httpd-default.conf"));

		// a broken version of a file that is gone now is taken out again
		File gone = new File(HOME, "servers/web01/conf/extra/vhost/vhost_old.conf");
		// A copy is made and then its live file is deleted. Rolling back that broken copy fails
		// and leaves no file behind.
		version("web01", "/conf/extra/vhost/vhost_old.conf", "20240101000000000", "NoSuchDirective on\n");
		assertTrue(gone.delete());
		rollback = param("web01", "serverType", "A", "filePath", "/conf/extra/vhost/vhost_old.conf", "historyFileName",
				"vhost_old.conf_20240101000000000");
		assertFalse(call("/fileHistory/rollbackConfigFileHistory", rollback).getBoolean("result"));
		assertFalse(gone.exists());
	}

	@Test
	public void deletesHistoryFiles() throws Exception {
		// Two copies are made of each of two files. The returned paths are used to check which
		// copies survive each delete.
		String a = version("ee01", "/conf/context.xml", "20240101000000000", "a");
		String b = version("ee01", "/conf/context.xml", "20240201000000000", "b");
		String c = version("ee01", "/conf/server.xml", "20240301000000000", "c");
		String d = version("ee01", "/conf/server.xml", "20240401000000000", "d");
		MessageMap delete = param("ee01");
		// The list also names a copy that does not exist, and copy a is still removed.
		delete.putStringList("fileList", Arrays.asList(a, "/history/conf/context.xml/none"));
		call("/fileHistory/deleteFileList", delete);
		assertFalse(new File(HOME, "servers/ee01" + a).exists());
		assertTrue(new File(HOME, "servers/ee01" + b).exists());
		File notHistory = new File(HOME, "servers/ee01/conf/notes.txt"); // only history files are deleted
		Files.writeString(notHistory.toPath(), "kept");
		// This path normalises to conf/notes.txt, outside the history folder, so the whole request
		// is refused.
		delete.putStringList("fileList", Arrays.asList("/history/../conf/notes.txt"));
		assertEquals("Invalid file path [/history/../conf/notes.txt]", call("/fileHistory/deleteFileList", delete).getString("failMessage"));
		assertTrue(notHistory.delete());

		// older than the timestamp, except the listed ones
		delete = param("ee01", "timestamp", "20240315000000000");
		delete.putStringList("exFileList", Arrays.asList(c));
		call("/fileHistory/deleteFileListExceptInput", delete);
		assertFalse(new File(HOME, "servers/ee01" + b).exists());
		assertTrue(new File(HOME, "servers/ee01" + c).exists());

		// Without an exception list, c is now removed too. d and the live server.xml stay.
		call("/fileHistory/deleteHistoryFileList", param("ee01", "timestamp", "20240315000000000"));
		assertFalse(new File(HOME, "servers/ee01" + c).exists());
		assertTrue(new File(HOME, "servers/ee01" + d).exists());
		assertTrue(new File(HOME, "servers/ee01/conf/server.xml").exists());
	}
}
