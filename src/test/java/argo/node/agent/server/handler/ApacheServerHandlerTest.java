/*
 * Drives the /apacheServer/ handlers against web01 in the shared home through TestHome.call,
 * checking both the replies and the files on disk. web01's directory is copied aside once. After
 * each test the server is stopped and the directory replaced from that copy. The web helper always
 * names web01 and turns alternating key/value arguments into message entries. Update commands take
 * a lastModified: an old value gets modified=true, the current one applies the change. Refused
 * content gets a failMessage and leaves the file as it was, while accepted writes add history
 * entries.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.OFFSET;
import static argo.node.agent.server.TestHome.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import argo.agent.apacheconfparser.parser.Directive;
import argo.agent.common.message.MessageMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApacheServerHandlerTest {

	/**
	 * The server directory that every test changes and stopAndRestore puts back.
	 */
	private static final File WEB = new File(HOME, "servers/web01");
	/**
	 * A copy of the original web01 directory, taken once for the class and deleted in forget.
	 */
	private static final File SAVED = new File(HOME, "web01-saved");
	private static final ObjectMapper JSON = new ObjectMapper();

	@BeforeClass
	public static void save() throws Exception {
		FileUtils.copyDirectory(WEB, SAVED);
	}

	/** Each test starts from the stand-in's files (new dates, so the agent reloads env.sh). */
	@After
	public void stopAndRestore() throws Exception {
		// httpd is stopped before its directory is deleted, since a test may leave it running.
		new ProcessBuilder(WEB + "/stop.sh").start().waitFor();
		FileUtils.deleteDirectory(WEB);
		FileUtils.copyDirectory(SAVED, WEB, false);
	}

	@AfterClass
	public static void forget() throws Exception {
		FileUtils.deleteDirectory(SAVED);
	}

	/**
	 * Long values go in with putLong, List values with putStringList, and anything else as its
	 * string value, so "startServers", 2 becomes the string "2". An odd count of key/value
	 * arguments runs past the array.
	 */
	private static MessageMap web(String command, Object... keyValues) throws Exception {
		MessageMap param = new MessageMap();
		param.putString("serverName", "web01");
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] instanceof Long) {
				param.putLong((String) keyValues[i], (Long) keyValues[i + 1]);
			} else if (keyValues[i + 1] instanceof List) {
				@SuppressWarnings("unchecked")
				List<String> list = (List<String>) keyValues[i + 1];
				param.putStringList((String) keyValues[i], list);
			} else {
				param.putString((String) keyValues[i], String.valueOf(keyValues[i + 1]));
			}
		}
		return call("/apacheServer/" + command, param);
	}

	/**
	 * Asks up to 40 times, 250 ms apart with no wait before the first ask (about 10 s). It returns
	 * the last status seen, so a mismatch shows in the caller's assertEquals.
	 */
	private static String status(String expected) throws Exception {
		String status = null;
		for (int i = 0; i < 40 && !expected.equals(status); i++) {
			Thread.sleep(i == 0 ? 0 : 250);
			status = web("checkApacheServerStatus").getString("status");
		}
		return status;
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(WEB, path).toPath()), StandardCharsets.UTF_8);
	}

	private static long mtime(String path) {
		return new File(WEB, path).lastModified();
	}

	/**
	 * File.list returns null for a missing directory, which is returned as an empty array.
	 */
	private static String[] history(String path) {
		String[] names = new File(WEB, "history/" + path).list();
		return names == null ? new String[0] : names;
	}

	@Test
	public void startsRestartsAndStopsTheRealHttpd() throws Exception {
		assertEquals("Stopped", status("Stopped"));
		assertEquals(WEB + "/logs/error.log", web("getErrorLogVal").getString("ErrorLog"));
		assertEquals("SUCC", web("startApacheNonSslServer").getString("result"));
		assertEquals("Started", status("Started"));
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + (17100 + OFFSET) + "/").openConnection();
		assertEquals(200, http.getResponseCode());
		// A second start is refused with a failMessage and does not restart httpd.
		assertEquals("Server is already started.", web("startApacheNonSslServer").getString("failMessage"));
		MessageMap restart = web("restartApacheNonSslServer");
		assertEquals("SUCC", restart.getString("result"));
		assertTrue(restart.getLong("logSize") > 0);
		assertEquals("SUCC", web("stopApacheServer").getString("result"));
		assertEquals("Stopped", status("Stopped"));
		assertEquals("Server is already stopped.", web("stopApacheServer").getString("failMessage"));
		// Restart is refused once the server has stopped.
		assertEquals("Server is not running.", web("restartApacheNonSslServer").getString("failMessage"));
	}

	@Test
	public void sslStartHandsThePassPhraseToHttpd() throws Exception {
		String ssl = WEB + "/conf/extra/ssl/web01";
		// openssl writes a self-signed certificate and a key encrypted with the pass phrase
		// s3cret.
		assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-days", "2", "-subj", "/CN=localhost",
				"-keyout", ssl + ".key", "-out", ssl + ".crt", "-passout", "pass:s3cret").start().waitFor());
		File vhost = new File(WEB, "conf/extra/vhost/web01_ssl.conf");
		Files.write(vhost.toPath(), Arrays.asList("<VirtualHost *:${HTTPS_SERVICE_PORT}>", "    SSLEngine on",
				"    SSLCertificateFile " + ssl + ".crt", "    SSLCertificateKeyFile " + ssl + ".key", "</VirtualHost>"));
		// httpd.conf only loads the SSL config through this appended Include.
		Files.writeString(new File(WEB, "conf/httpd.conf").toPath(), read("conf/httpd.conf") + "Include ${INSTALL_PATH}/conf/extra/httpd-ssl.conf\n");
		// a failed start is a failure, even though httpd tells why on stdout only
		MessageMap wrong = web("startApacheSslServer", "password", "wrong");
		// The handler must report httpd's pass-phrase error as a failure.
		assertEquals("FAIL", wrong.getString("result"));
		assertTrue(wrong.getString("failMessage"), wrong.getString("failMessage").contains("Pass phrase incorrect"));
		// the failed start left no server, as the agent's status pool sees within its interval
		assertEquals("Stopped", status("Stopped"));
		MessageMap right = web("startApacheSslServer", "password", "s3cret");
		// The failMessage is the assertion message, so a failed start shows why.
		assertEquals(right.getString("failMessage"), "SUCC", right.getString("result"));
		assertEquals("Started", status("Started"));
		assertEquals("SUCC", web("stopApacheServer").getString("result"));
	}

	@Test
	public void reportsInventoryAndTestsTheConfiguration() throws Exception {
		MessageMap server = web("retrieveApacheServerList").getMessageMapList("serverList").get(0);
		// All inventory fields are joined into one string so a mismatch shows them together.
		assertEquals("web01 lena-web " + WEB + " 1.0.0 " + (17100 + OFFSET) + " " + (17101 + OFFSET), server.getString("id") + " "
				+ server.getString("type") + " " + server.getString("path") + " " + server.getString("version") + " "
				+ server.getInt("port") + " " + server.getString("httpsPort"));
		assertEquals("1.0.0", web("version").getString("version"));
		assertEquals(17101 + OFFSET, web("retrievePortInfo").getInt("httpsPort"));
		assertEquals("false", web("retrieveVelaEnabled").getString("velaEnabled"));
		// A valid configuration passes the test with no failMessage.
		assertNull(web("testConfiguration").getString("failMessage"));
	}

	@Test
	public void listsReadsAndWritesFiles() throws Exception {
		String extra = WEB + "/conf/extra";
		String byName = web("retrieveFileList", "parentDir", extra, "order", "NAME_AESC").getString("fileInfos");
		// In name order the first entry is a directory, and httpd-default.conf appears as a file
		// after it.
		assertTrue(byName, byName.matches("\\[\\{\"name\":\"[a-z]+\",\"type\":\"D\"}.*\\{\"name\":\"httpd-default.conf\",\"type\":\"F\"}.*"));
		String byNameDesc = web("retrieveFileList", "parentDir", extra, "order", "NAME_DESC").getString("fileInfos");
		assertTrue(byNameDesc, byNameDesc.indexOf("\"workers.properties\"") < byNameDesc.indexOf("\"httpd-ssl.conf\""));
		// A modification time of 1000 ms after the epoch makes httpd-jk.conf the oldest file, so
		// date order lists it right after a directory entry.
		new File(extra, "httpd-jk.conf").setLastModified(1000);
		assertTrue(web("retrieveFileList", "parentDir", extra, "order", "DATE_AESC").getString("fileInfos").contains("\"type\":\"D\"},{\"name\":\"httpd-jk.conf\""));
		assertEquals("[" + extra + "/nosuch] is not a directory", web("retrieveFileList", "parentDir", extra + "/nosuch", "order", "NONE").getString("message"));

		// Reads take an absolute path; the writes below take paths relative to the server home,
		// with or without a leading slash.
		MessageMap read = web("readFileContents", "fileStr", extra + "/httpd-default.conf");
		assertTrue(read.getBoolean("writable"));
		assertEquals(read("conf/extra/httpd-default.conf").trim(), read.getString("contents"));
		assertTrue(web("readFileContents", "fileStr", extra + "/nosuch").getString("failMessage").contains("does not exist"));

		String good = read.getString("contents").replace("Timeout 60", "Timeout 90");
		assertNull(web("writeFileContents", "fileStr", "conf/extra/httpd-default.conf", "contents", good).getString("failMessage"));
		assertTrue(read("conf/extra/httpd-default.conf").startsWith(good));
		// One accepted write leaves two history entries for the file.
		assertEquals(2, history("conf/extra/httpd-default.conf").length);
		String bad = good.replace("KeepAlive On", "KeepAlive Maybe");
		assertTrue(web("writeFileContents", "fileStr", "/conf/extra/httpd-default.conf", "contents", bad).getString("failMessage").contains("KeepAlive must be On or Off"));
		// The refused write left the file as the previous accepted write made it.
		assertTrue(read("conf/extra/httpd-default.conf").startsWith(good));
		assertTrue(web("writeFileContents", "fileStr", "conf/extra/vhost/new_bad.conf", "contents", "KeepAlive Maybe\n").containsKey("failMessage"));
		assertFalse(new File(WEB, "conf/extra/vhost/new_bad.conf").exists()); // a refused new file is removed
		// A path leading out of the server home is refused.
		assertEquals("[../was01/env.sh] is not in the server home.", web("writeFileContents", "fileStr", "../was01/env.sh", "contents", "x").getString("failMessage"));
	}

	@Test
	public void readsAndUpdatesTheServerTab() throws Exception {
		MessageMap tab = web("retrieveServerTab");
		assertEquals(String.valueOf(17100 + OFFSET), tab.getString("SERVICE_PORT"));
		assertEquals("[index.html] [FollowSymLinks] [all, granted] 60 3 [header=20-40,MinRate=500, body=20,MinRate=500] [25] on [collapse_whitespace,remove_comments]",
				tab.getStringList("directoryIndex") + " " + tab.getStringList("directoryOption") + " " + tab.getStringList("directoryRequired_0") + " "
						+ tab.getString("timeout") + " " + tab.getInt("keepAliveLineOfStart") + " " + tab.getStringList("requestReadTimeout") + " "
						+ tab.getStringList("threadsPerChild") + " " + tab.getString("pagespeedEnabled") + " " + tab.getStringList("pagespeedEnableFilterList"));
		// The httpd subsection reports the same modification time as the full tab.
		assertEquals(tab.getLong("httpdLastModified"), web("retrieveServerTab/httpd").getLong("httpdLastModified"));
		assertEquals("MPM_EVENT", web("retrieveServerTab/httpdMpm").getString("mpmType"));
		assertEquals("CoreFilters", web("retrieveServerTab/pagespeed").getString("pagespeedRewriteLevel"));

		// Alternating keys and values; index 11 holds the directoryOption value "-Indexes", which
		// is replaced later.
		Object[] info = { "servicePort", 18000 + OFFSET, "httpsServicePort", 18001 + OFFSET, "docRoot", "${INSTALL_PATH}/htdocs",
				"logHome", "${INSTALL_PATH}/logs", "directoryIndex", "index.html index.htm", "directoryOption", "-Indexes",
				"directoryAllowOverride", "AuthConfig", "directoryRequired_0", "ip 127.0.0.1", "directoryRequired_1", "host localhost" };
		// A lastModified of 1 does not match the file, so the update is refused with
		// modified=true.
		assertTrue(web("updateServerTab/serverInfo", "lastModified", 1L).getBoolean("modified"));
		// With the current modification time the update applies; env.sh gets the ports and
		// httpd.conf the Directory block.
		MessageMap updated = web("updateServerTab/serverInfo", concat(info, "lastModified", tab.getLong("httpdLastModified")));
		assertNull(updated.getString("failMessage"));
		assertEquals(18001 + OFFSET, updated.getInt("httpsPort"));
		assertTrue(read("env.sh").contains("export SERVICE_PORT=" + (18000 + OFFSET) + "\n"));
		assertTrue(read("conf/httpd.conf").contains("    DirectoryIndex index.html index.htm\n"));
		assertTrue(read("conf/httpd.conf").contains("    Options -Indexes\n    AllowOverride AuthConfig\n    Require ip 127.0.0.1\n    Require host localhost\n</Directory>"));
		assertEquals(2, history("conf/httpd.conf").length);
		String httpd = read("conf/httpd.conf");
		// An invalid option is refused, and the fresh mtime ensures the refusal comes from the
		// content and not from the date.
		info[11] = "Bogus";
		assertTrue(web("updateServerTab/serverInfo", concat(info, "lastModified", mtime("conf/httpd.conf"))).getString("failMessage").contains("Illegal option Bogus"));
		assertEquals(httpd, read("conf/httpd.conf"));

		Object[] lines = { "timeoutLineOfStart", 2, "timeoutLineOfEnd", 2, "keepAliveLineOfStart", 3, "keepAliveLineOfEnd", 3, "maxKeepAliveRequests", 100,
				"maxKeepAliveRequestsLineOfStart", 4, "maxKeepAliveRequestsLineOfEnd", 4, "keepAliveTimeoutLineOfStart", 5, "keepAliveTimeoutLineOfEnd", 5,
				"timeout", 120, "keepAliveTimeout", 15, "requestReadTimeout", "header=10-20,MinRate=500" };
		assertNull(web("updateServerTab/httpdDefault", concat(concat(lines, "keepAlive", "Off"), "lastModified", mtime("conf/extra/httpd-default.conf"))).getString("failMessage"));
		assertTrue(read("conf/extra/httpd-default.conf").contains("Timeout 120\nKeepAlive Off\nMaxKeepAliveRequests 100\nKeepAliveTimeout 15\n"));
		assertTrue(read("conf/extra/httpd-default.conf").contains("    RequestReadTimeout header=10-20,MinRate=500\n"));
		// An invalid KeepAlive is refused and the file keeps Off.
		assertTrue(web("updateServerTab/httpdDefault", concat(concat(lines, "keepAlive", "Maybe"), "lastModified", mtime("conf/extra/httpd-default.conf"))).getString("failMessage").contains("KeepAlive"));
		assertTrue(read("conf/extra/httpd-default.conf").contains("KeepAlive Off\n"));
		lines[lines.length - 1] = ""; // an empty requestReadTimeout deletes the directive, and nothing once it is gone
		// The second pass deletes a directive that is already gone and must still succeed.
		for (int i = 0; i < 2; i++) {
			assertNull(web("updateServerTab/httpdDefault", concat(concat(lines, "keepAlive", "Off"), "lastModified", mtime("conf/extra/httpd-default.conf"))).getString("failMessage"));
			String httpdDefault = read("conf/extra/httpd-default.conf");
			assertFalse(httpdDefault, httpdDefault.contains("RequestReadTimeout"));
		}

		// The integers reach the handler as strings through web.
		assertNull(web("updateServerTab/httpdMpm", "lastModified", mtime("conf/extra/httpd-mpm.conf"), "startServers", 2, "serverLimit", 2, "threadLimit", 25,
				"minSpareThreads", 5, "maxSpareThreads", 50, "threadsPerChild", 25, "maxRequestWorkers", 50, "maxConnectionsPerChild", 100).getString("failMessage"));
		// ServerLimit comes first, and StartServers and MaxConnectionsPerChild close the IfModule
		// block.
		assertTrue(read("conf/extra/httpd-mpm.conf").matches("(?s).*ServerLimit +2\n.*    StartServers 2\n    MaxConnectionsPerChild 100\n</IfModule>\n"));

		// An empty rewrite level removes RewriteLevel and an empty disable list writes no
		// DisableFilters. Of the enable list, only extend_cache is written inside the IfModule
		// block.
		assertNull(web("updateServerTab/pagespeed", "pagespeedLastModified", mtime("conf/extra/httpd-pagespeed.conf"), "pagespeedEnabled", "on",
				"pagespeedFileCachePath", "\"${LOG_HOME}/pagespeed/cache\"", "pagespeedLogDirPath", "\"${LOG_HOME}/pagespeed/log\"", "pagespeedRewriteLevel", "",
				"pagespeedEnableFilterList", list("collapse_whitespace,remove_comments", "extend_cache", " "),
				"pagespeedDisableFilterList", list(), "pagespeedAllowList", list("*"), "pagespeedDisallowList", list("*/admin/*")).getString("failMessage"));
		String pagespeed = read("conf/extra/httpd-pagespeed.conf");
		assertFalse(pagespeed, pagespeed.contains("RewriteLevel") || pagespeed.contains("DisableFilters"));
		assertTrue(pagespeed, pagespeed.contains("    ModPagespeedEnableFilters extend_cache\n</IfModule>"));
	}

	/**
	 * Returns a mutable list, unlike Arrays.asList alone.
	 */
	private static List<String> list(String... values) {
		return new ArrayList<String>(Arrays.asList(values));
	}

	/**
	 * Returns a new array and leaves the argument unchanged, so lines and info can be reused; two
	 * pairs become three.
	 */
	private static Object[] concat(Object[] keyValues, Object key, Object value) {
		Object[] all = Arrays.copyOf(keyValues, keyValues.length + 2);
		all[keyValues.length] = key;
		all[keyValues.length + 1] = value;
		return all;
	}

	@Test
	public void readsAndUpdatesLogSettings() throws Exception {
		// Each log section arrives as a JSON string of Directive objects.
		MessageMap config = web("retrieveApacheLogConfig");
		Directive logLevel = JSON.readValue(config.getString("logLevel"), Directive.class);
		Directive[] formats = JSON.readValue(config.getString("logFormats"), Directive[].class);
		Directive[] setEnvIfs = JSON.readValue(config.getString("setEnvIfNoCases"), Directive[].class);
		assertEquals("LogLevel warn", logLevel.toString());
		assertEquals("LogFormat \"%h %l %u %t \\\"%r\\\" %>s %b\" common", formats[0].toString());
		assertEquals(1, JSON.readValue(config.getString("logIoLogFormats"), Directive[].class).length);
		assertEquals(1, JSON.readValue(config.getString("customLogs"), Directive[].class).length);

		// Changes the parsed directives in place: level info and the first format renamed to
		// plain, and a new CustomLog is built using it.
		logLevel.getValues().set(0, "info");
		formats[0].getValues().set(1, "plain");
		Directive customLog = new Directive();
		customLog.setType("CustomLog");
		customLog.getValues().addAll(Arrays.asList("\"${LOG_HOME}/plain.log\"", "plain"));
		// Every SetEnvIfNoCase read above is listed for deletion, and none for creation or update.
		Object[] change = { "errorLog", config.getString("errorLog"), "logLevel", JSON.writeValueAsString(logLevel), "createLogFormats", "[]",
				"updateLogFormats", JSON.writeValueAsString(formats), "deleteLogFormats", "[]", "createLogIOLogFormats", "[]", "updateLogIOLogFormats", "[]",
				"deleteLogIOLogFormats", "[]", "createCustomLogs", JSON.writeValueAsString(new Directive[] { customLog }), "updateCustomLogs", "[]",
				"deleteCustomLogs", "[]", "createSetEnvIfNoCases", "[]", "updateSetEnvIfNoCases", "[]", "deleteSetEnvIfNoCases", JSON.writeValueAsString(setEnvIfs) };
		// An old lastModified is refused with modified=true before the real update.
		assertTrue(web("updateApacheLogConfig", concat(change, "lastModified", 1L)).getBoolean("modified"));
		assertNull(web("updateApacheLogConfig", concat(change, "lastModified", config.getLong("lastModified"))).getString("failMessage"));
		String httpd = read("conf/httpd.conf");
		assertTrue(httpd, httpd.contains("\nLogLevel info\n") && httpd.contains("%b\" plain\n") && !httpd.contains("SetEnvIfNoCase")
				&& httpd.contains("env=!nolog\n    CustomLog \"${LOG_HOME}/plain.log\" plain\n</IfModule>"));

		// Index 3 holds the logLevel value; the loop empties every list from index 5 on, leaving
		// only errorLog and the invalid level.
		logLevel.getValues().set(0, "chatty");
		change[3] = JSON.writeValueAsString(logLevel);
		for (int i = 5; i < change.length; i += 2) {
			change[i] = "[]";
		}
		// The fresh mtime makes the log level the only reason for refusal, and httpd.conf must
		// stay unchanged.
		assertTrue(web("updateApacheLogConfig", concat(change, "lastModified", mtime("conf/httpd.conf"))).getString("failMessage").contains("Log level keyword"));
		assertEquals(httpd, read("conf/httpd.conf"));
	}
}
