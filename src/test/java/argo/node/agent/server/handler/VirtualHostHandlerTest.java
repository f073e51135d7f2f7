/*
 * Drives the agent's apacheServer commands for the server web01 through TestHome.call, then checks
 * the files they write under its home and, once httpd is started, what it serves. The whole web01
 * directory is copied once before any test. After each test httpd is stopped, the directory is
 * deleted and the copy is put back, so every test begins from the same files; the copy is removed
 * after the class. Helpers build MessageMap parameters from key-value pairs, add the serverName,
 * and wrap the usual load balancer and vhost requests so a test passes only what differs. The
 * static started flag ties start to stopAndRestore, so the wait for a stopped status happens only
 * after a test has started the server.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.OFFSET;
import static argo.node.agent.server.TestHome.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import argo.agent.common.message.MessageMap;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 8 on web01 (Debian's httpd with mod_jk): the virtual hosts (VirtualHostHandler) and ApacheServerHandler's
 * mod_jk connector, reverse connection and LSC rule jobs.
 */
public class VirtualHostHandlerTest {

	/**
	 * Home of web01, on which every command works and every read resolves its relative path.
	 */
	private static final File WEB = new File(HOME, "servers/web01");
	/**
	 * Sits beside WEB under HOME rather than inside it, so deleting WEB never touches the copy.
	 */
	private static final File SAVED = new File(HOME, "web01-saved-vhost");
	/**
	 * Prefix of every lb_app property in workers.properties, used to build the expected lines.
	 */
	private static final String LB = "worker.lb_app.";

	@BeforeClass
	public static void save() throws Exception {
		// Taken once per class; stopAndRestore copies it back over WEB after each test.
		FileUtils.copyDirectory(WEB, SAVED);
	}

	/**
	 * Set by start before its first request and cleared after each test's stop; tells
	 * stopAndRestore whether polling for "Stopped" is worth doing.
	 */
	private static boolean started;

	/** Stops httpd (and lets the status pool, every 2 s, see it stopped before the next test) and restores the stand-in's files. */
	@After
	public void stopAndRestore() throws Exception {
		// stop.sh runs after every test, even one that never started httpd; waitFor blocks until
		// the script exits.
		new ProcessBuilder(WEB + "/stop.sh").start().waitFor();
		// Polls only when a test started the server, for at least 10 rounds of 250 ms and at most
		// 40. For example, if the status already reads Stopped at round 3, the loop still runs to
		// round 10, because i < 10 keeps the condition true. If it never reads Stopped, the loop
		// gives up after 10 s.
		for (int i = 0; started && i < 40 && (i < 10 || !"Stopped".equals(web("checkApacheServerStatus").getString("status"))); i++) {
			Thread.sleep(250);
		}
		started = false;
		// Deleting first ensures that files a test added, such as the shop directory, vhost confs
		// or SSL keys, do not survive into the next test; the copy back does not keep the saved
		// file dates.
		FileUtils.deleteDirectory(WEB);
		FileUtils.copyDirectory(SAVED, WEB, false);
	}

	@AfterClass
	public static void forget() throws Exception {
		// Runs once after every test has restored WEB from it.
		FileUtils.deleteDirectory(SAVED);
	}

	/** A MessageMap of keys and values: booleans, ints, lists of strings or of MessageMaps, else strings. */
	@SuppressWarnings("unchecked")
	private static MessageMap map(Object... keyValues) {
		// Reads the arguments as pairs: an odd count throws at keyValues[i + 1], and a non-String
		// key throws ClassCastException.
		MessageMap map = new MessageMap();
		for (int i = 0; i < keyValues.length; i += 2) {
			String key = (String) keyValues[i];
			Object value = keyValues[i + 1];
			if (value instanceof Boolean) {
				map.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				map.putInt(key, (Integer) value);
			} else if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof MessageMap) {
				map.putMessageMapList(key, (List<MessageMap>) value);
			} else if (value instanceof List) {
				// Copied into an ArrayList, so a fixed-size Arrays.asList list is never handed to
				// the map.
				map.putStringList(key, new ArrayList<String>((List<String>) value));
			} else {
				// Everything else is stored as text through String.valueOf, so a null value
				// becomes the string "null".
				map.putString(key, String.valueOf(value));
			}
		}
		return map;
	}

	private static MessageMap web(String command, Object... keyValues) throws Exception {
		MessageMap param = map(keyValues);
		// Put after the caller's pairs, so serverName is always web01 whatever keyValues held.
		param.putString("serverName", "web01");
		return call("/apacheServer/" + command, param);
	}

	/** Starts httpd, once the agent's status pool has seen the one of an earlier test stopped. */
	private static MessageMap start(String command, Object... keyValues) throws Exception {
		// Set before the request, so even a failed start still gets the stop wait in
		// stopAndRestore.
		started = true;
		MessageMap reply = web(command, keyValues);
		// Retries every 250 ms, up to 40 times, while the agent still reports the server as
		// started; any other reply, success or failure, is returned at once.
		for (int i = 0; i < 40 && "Server is already started.".equals(reply.getString("failMessage")); i++) {
			Thread.sleep(250);
			reply = web(command, keyValues);
		}
		return reply;
	}

	private static String read(String path) throws Exception {
		// Whole file, relative to WEB, decoded as UTF-8; a missing file throws and fails the test.
		return new String(Files.readAllBytes(new File(WEB, path).toPath()), StandardCharsets.UTF_8);
	}

	private static String get(String url) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so a 301 is reported with its own Location.
		http.setInstanceFollowRedirects(false);
		int code = http.getResponseCode();
		return code + " " + (code < 300 ? new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim() : "" + http.getHeaderField("Location"));
	}

	/** Files open in this JVM, where the handlers run. */
	private static int openFiles() {
		// One entry per open descriptor of this process in procfs. list() returns null where /proc
		// is absent, which makes this throw.
		return new File("/proc/self/fd").list().length;
	}

	private static MessageMap worker(String jvmRoute, int port, String mode) {
		// The authKey is built from jvmRoute plus a newline, so the reverse-connection test can
		// expect one key line per worker in authorized-keys.
		return map("jvmRoute", jvmRoute, "host", "127.0.0.1", "port", port, "workerMode", mode, "authKey", "ssh-ed25519 AAAA " + jvmRoute + "\n");
	}

	/** lb_app on the vhost: create or update, with the workers and URIs given. */
	private static MessageMap balancer(String mode, String vhostId, List<MessageMap> workers, Object... more) throws Exception {
		// Defaults for lb_app. Extra pairs are appended after them, and the update calls rely on a
		// later value, such as uriPatterns, replacing the default.
		Object[] keyValues = { "name", "lb_app", "mode", mode, "vhostId", vhostId, "oldVhostId", "vhost_default", "workerList", workers,
				"stickySession", "true", "sessionCookie", "JSESSIONID", "method", "B", "uriPatterns", Arrays.asList("/app/*", "/api/*"), "jkStatus", "Y" };
		List<Object> all = new ArrayList<Object>(Arrays.asList(keyValues));
		all.addAll(Arrays.asList(more));
		return web("updateWasConnectorTabLoadBalancer", all.toArray());
	}

	/** createVhost or updateVhost of a vhost served from <home>/shop, named 127.0.0.1, with the settings given over these. */
	private static MessageMap vhost(String command, String vhostId, Object... more) throws Exception {
		// Gives the vhost a document root whose index body "shop" is what the served test expects
		// back.
		new File(WEB, "shop").mkdir();
		Files.writeString(new File(WEB, "shop/index.html").toPath(), "shop");
		// The error log is piped through rotatelogs with a period of 86400 seconds; rewrite, proxy
		// and ssl start off, and a caller turns them on by appending pairs.
		List<Object> all = new ArrayList<Object>(Arrays.asList("vhostId", vhostId, "documentRoot", "\"${INSTALL_PATH}/shop\"", "_serverName", "127.0.0.1",
				"errorLog", "\"|${ENGN_HOME}/bin/rotatelogs -f ${LOG_HOME}/shop_error.log_%Y%m%d 86400\"", "serverAlias", Arrays.asList("shop.localhost"),
				"customLog", Arrays.asList("\"${LOG_HOME}/shop_access.log\" common"), "directoryRequire", Arrays.asList("all granted"),
				"directoryOptions", "-Indexes", "directoryAllowOverride", "None", "rewrite", false, "proxy", false, "ssl", false));
		all.addAll(Arrays.asList(more));
		return web(command, all.toArray());
	}

	@Test
	public void connectorTabMakesBalancersThatModJkRuns() throws Exception {
		MessageMap tab = web("retrieveWasConnectorTab");
		// Checks the initial connector tab: jkstatus on at /jkstatus, ajp13, a 5000 connect
		// timeout and no balancers yet.
		assertEquals("true /jkstatus ajp13 5000 0", tab.getBoolean("useJkStatus") + " " + tab.getString("url") + " " + tab.getString("type") + " "
				+ tab.getString("connectTimeout") + " " + tab.getMessageMapList("loadBalanceMapList").size());
		assertTrue(tab.getString("jkLogLevel").contains("\"values\":[\"info\"]"));
		int was01 = 17111 + OFFSET, ee01 = 17115 + OFFSET;
		// Creates lb_app with two workers; a null failMessage marks success.
		assertNull(balancer("create", "vhost_default", Arrays.asList(worker("was01", was01, "create"), worker("ee01", ee01, "create"))).getString("failMessage"));
		String workers = read("conf/extra/workers.properties");
		// Worker order in balance_workers follows the order of workerList, and each worker
		// references worker.template.
		assertTrue(workers, workers.startsWith("worker.list=jkstatus,lb_app\n") && workers.contains("worker.was01.reference=worker.template\nworker.was01.host=127.0.0.1\nworker.was01.port=" + was01)
				&& workers.contains(LB + "balance_workers=was01,ee01\n" + LB + "lb_retries=2\n" + LB + "method=B\n" + LB + "session_cookie=JSESSIONID\n"));
		// The vhost's URI map lists the balancer's patterns first, then the jkstatus mount.
		assertTrue(read("conf/extra/uriworkermap/uriworkermap_vhost_default.properties").startsWith("/app/* = lb_app\n/api/* = lb_app\n/jkstatus = jkstatus\n"));
		MessageMap lb = web("retrieveLoadBalance", "loadBalanceValue", "lb_app").getMessageMap("loadBalanceMap");
		assertEquals("[/app/*, /api/*] Y vhost_default 2", lb.getStringList("uriPattern") + " " + lb.getString("useJkStatus") + " " + lb.getString("vhostId") + " " + lb.getMessageMapList("workerList").size());
		assertEquals("lb_app", web("retrieveLbIdList").getMessageMapList("lbIdList").get(0).getString("key"));
		assertEquals("[vhost_default]", web("retrieveVhostIdList").getStringList("vhostIdList").toString());

		// a second balancer; the first moves its URIs and drops ee01, whom no one else uses
		assertNull(web("updateWasConnectorTabLoadBalancer", "name", "lb_two", "mode", "create", "vhostId", "vhost_default", "workerList",
				Arrays.asList(worker("was01", was01, "create")), "stickySession", "false", "uriPatterns", Arrays.asList("/two/*"), "jkStatus", "Y").getString("failMessage"));
		// Extra uriPatterns replaces the default, and ee01 is deleted because no other balancer
		// lists it.
		assertNull(balancer("update", "vhost_default", Arrays.asList(worker("was01", was01, "update"), worker("ee01", ee01, "delete")), "uriPatterns", Arrays.asList("/shop/*")).getString("failMessage"));
		assertEquals("[/shop/*]", web("retrieveOtherLbUriList", "lbId", "lb_two", "vhostId", "vhost_default").getStringList("otherLbUriList").toString());
		assertEquals(2, web("retrieveLoadBalanceList").getMessageMapList("loadBalanceMapList").size());
		assertFalse(read("conf/extra/workers.properties").contains("worker.ee01"));
		// reading the balancers leaves no file open
		int open = openFiles();
		// 50 reads of each kind may grow the descriptor count by at most 9, which a per-call leak
		// would exceed.
		for (int i = 0; i < 50; i++) {
			web("retrieveLoadBalanceList");
		}
		assertTrue(openFiles() + " files open, " + open + " before", openFiles() < open + 10);
		for (int i = 0; i < 50; i++) {
			web("retrieveLbIdList");
		}
		assertTrue(openFiles() + " files open, " + open + " before", openFiles() < open + 10);
		// lb_app drops was01, whom lb_two still uses
		assertNull(web("updateLoadBalancersWorkers", "loadBalancerList", Arrays.asList(map("name", "lb_app", "workerList",
				Arrays.asList(worker("was01", was01, "delete"))))).getString("failMessage"));
		// was01's host and port lines stay because lb_two still lists was01.
		assertTrue(read("conf/extra/workers.properties").contains("worker.was01.host=127.0.0.1\nworker.was01.port=" + was01));
		// Mode none keeps was01 as it is while ee01 is added back, giving the order was01,ee01.
		assertNull(web("updateLoadBalancersWorkers", "loadBalancerList", Arrays.asList(map("name", "lb_app", "workerList",
				Arrays.asList(worker("was01", was01, "none"), worker("ee01", ee01, "create"))))).getString("failMessage"));
		assertTrue(read("conf/extra/workers.properties").contains(LB + "balance_workers=was01,ee01\n"));

		assertEquals("SUCC", start("startApacheNonSslServer").getString("result"));
		// jkstatus in text mode on the HTTP port 17100 + OFFSET, the same port whose status is
		// read elsewhere.
		String status = get("http://127.0.0.1:" + (17100 + OFFSET) + "/jkstatus?mime=txt");
		assertTrue(status, status.contains("name=lb_app type=lb sticky_session=True") && status.contains("name=ee01 type=ajp13 host=127.0.0.1 port=" + ee01)
				&& status.contains("name=lb_two") && status.contains("uri=\"/shop/*\""));
		// /shop/x is mounted to lb_app, so httpd passes it to mod_jk, and the test expects a 503
		// from it rather than a file.
		assertTrue(get("http://127.0.0.1:" + (17100 + OFFSET) + "/shop/x").startsWith("503"));

		// Deleting lb_two reports two backup file paths.
		assertEquals(2, web("deleteWasConnectorTabLoadBalancer", "loadBalancers", Arrays.asList(map("loadBalanceValue", "lb_two"))).getStringList("workersPropertiesBackupFilePaths").size());
		assertFalse(read("conf/extra/workers.properties").contains("lb_two") || read("conf/extra/uriworkermap/uriworkermap_vhost_default.properties").contains("lb_two"));
		// Removes the balance_workers line of lb_app, the only balancer left on vhost_default.
		web("deleteBalanceWorkersByVirtualHost", "vhostId", "vhost_default");
		assertFalse(read("conf/extra/workers.properties").contains(LB + "balance_workers"));
		// After all these edits the configuration still passes the server's test.
		assertNull(web("testConfiguration").getString("failMessage"));
	}

	@Test
	public void workerTemplateAndJkStatusPassConfigtestOrRollBack() throws Exception {
		// Flat key-value pairs. Index 5 is the socketTimeout value, length - 3 is the Require
		// value, and the last element is useJkStatus, so later steps edit those slots in place.
		Object[] template = { "type", "ajp13", "lbfactor", "1", "socketTimeout", "30", "socketConnectTimeout", "3000", "socketKeepalive", "true",
				"connectTimeout", "3000", "connectionPoolSize", "40", "connectionPoolMinsize", "20", "connectionPoolTimeout", "60", "url", "/jkstatus",
				"jkLogLevel", "{\"type\":\"JkLogLevel\",\"values\":[\"debug\"]}", "jkLogStampFormat", "{\"type\":\"JkLogStampFormat\",\"values\":[\"\\\"[%H:%M:%S]\\\"\"]}",
				"require", "{\"type\":\"Require\",\"values\":[\"ip\",\"127.0.0.1\",\"::1\"]}", "useJkStatus", false };
		assertNull(web("updateWasConnectorTabWorkerTemplate", template).getString("failMessage"));
		String jk = read("conf/extra/httpd-jk.conf");
		// With useJkStatus false, httpd-jk.conf gets no Location block for jkstatus.
		assertTrue(jk, jk.contains("    JkLogLevel debug\n    JkLogStampFormat \"[%H:%M:%S]\"\n") && !jk.contains("Location"));
		assertTrue(read("conf/extra/workers.properties").contains("worker.template.socket_timeout=30\n"));
		template[template.length - 1] = true;
		assertNull(web("updateWasConnectorTabWorkerTemplate", template).getString("failMessage"));
		jk = read("conf/extra/httpd-jk.conf");
		// With useJkStatus true, a Location block mounting jkstatus follows the IfModule,
		// restricted by the Require values.
		assertTrue(jk, jk.contains("</IfModule>\n\n<Location /jkstatus>\n    JkMount jkstatus\n    Require ip 127.0.0.1 ::1\n</Location>\n"));
		// Two changes in one request: a Require provider httpd rejects, and a new socket timeout
		// of 9.
		template[template.length - 3] = "{\"type\":\"Require\",\"values\":[\"bogus\"]}";
		template[5] = "9";
		assertTrue(web("updateWasConnectorTabWorkerTemplate", template).getString("failMessage").contains("Unknown Authz provider: bogus"));
		// The failed check leaves httpd-jk.conf exactly as before.
		assertEquals(jk, read("conf/extra/httpd-jk.conf"));
		// The socket timeout is also still 30, so workers.properties is rolled back together with
		// httpd-jk.conf.
		assertTrue(read("conf/extra/workers.properties").contains("worker.template.socket_timeout=30\n"));
	}

	@Test
	public void reverseConnectionSettingsKeysAndPorts() throws Exception {
		// These ports carry no OFFSET; the reverse connection settings are written to env.sh and
		// vela/bin/env-vela.sh.
		assertNull(web("updateReverseConf", "velaEnabled", "true", "velaPort", "17190", "velaMappingStartPort", "17191", "velaMappingEndPort", "17195").getString("failMessage"));
		assertTrue(read("env.sh").contains("export VELA_ENABLED=true\n"));
		assertTrue(read("vela/bin/env-vela.sh").contains("export VELA_PORT=17190\nexport VELA_MAPPING_START_PORT=17191\nexport VELA_MAPPING_END_PORT=17195\n"));
		assertEquals("true", web("retrieveVelaEnabled").getString("velaEnabled"));
		// Removing a jvmRoute that no worker has does not fail the update.
		assertNull(balancer("create", "vhost_default", Arrays.asList(worker("rv1", 17191, "create"), worker("rv2", 17192, "create")), "velaEnabled", "true",
				"deleteWorkers", Arrays.asList(map("jvmRoute", "gone"))).getString("failMessage"));
		// One key line is appended per new worker, in workerList order.
		assertTrue(read("vela/key/authorized-keys").endsWith("\nssh-ed25519 AAAA rv1\nssh-ed25519 AAAA rv2\n"));
		assertEquals("17195", web("retrieveLoadBalanceList").getString("velaMappingEndPort"));

		// Drops worker rv2 and asks for two mapping ports. Here rv1 keeps 17191 and rv2's 17192 is
		// freed, so the first two ports of 17191..17195 not taken by rv1 are 17192 and 17193.
		MessageMap ports = web("preprocessForReverse", "deleteWorkers", Arrays.asList(map("jvmRoute", "rv2")), "portSize", 2);
		// The reported username is the user.name of this JVM, where the handlers run.
		assertEquals("[17192, 17193] " + System.getProperty("user.name"), ports.getStringList("portList") + " " + ports.getString("username"));
		assertFalse(read("conf/extra/workers.properties").contains("worker.rv2.host"));
		// A request for four ports fails with this message.
		assertEquals("Fail to preprocess for reverse connection.", web("preprocessForReverse", "deleteWorkers", Arrays.asList(map("jvmRoute", "x")), "portSize", 4).getString("failMessage"));
		// Updating lb_app with rv2 listed in deleteWorkers removes its key line from
		// authorized-keys.
		assertNull(balancer("update", "vhost_default", Arrays.asList(worker("rv1", 17191, "update")), "velaEnabled", "true", "deleteWorkers", Arrays.asList(map("jvmRoute", "rv2"))).getString("failMessage"));
		assertFalse(read("vela/key/authorized-keys").contains("rv2"));
	}

	@Test
	public void lscRules() throws Exception {
		// Before any update there is no rule, so forwardTarget is absent.
		assertNull(web("retrieveLscRules").getString("forwardTarget"));
		// Empty values, such as endDt and requestCookie, produce no line in the rules file.
		assertNull(web("updateLscRules", "useLsc", "Y", "all", "N", "startDt", "202601010000", "endDt", "", "requestHeader", "X-Canary: on", "requestCookie", "",
				"requestUrl", "/shop/*", "forwardTarget", "lb_app").getString("failMessage"));
		// Lines are written in a fixed order: start, header, URL, then target.
		assertTrue(read("conf/extra/lsc-rules.properties").startsWith("rule.default.start_dt=202601010000\nrule.default.request_header=X-Canary: on\nrule.default.request_url=/shop/*\nrule.default.forward_target=lb_app\n"));
		MessageMap rules = web("retrieveLscRules");
		// An empty value is read back as null, not as an empty string.
		assertEquals("202601010000 null X-Canary: on /shop/* lb_app", rules.getString("startDt") + " " + rules.getString("endDt") + " " + rules.getString("requestHeader")
				+ " " + rules.getString("requestUrl") + " " + rules.getString("forwardTarget"));
		// With all set to Y, only start_dt and forward_target stay active; the file continues with
		// lines starting with #.
		web("updateLscRules", "useLsc", "Y", "all", "Y", "startDt", "202601010000", "requestHeader", "X-Canary: on", "forwardTarget", "lb_two");
		assertTrue(read("conf/extra/lsc-rules.properties").startsWith("rule.default.start_dt=202601010000\nrule.default.forward_target=lb_two\n#"));
		// Turning LSC off leaves the file beginning with a commented line.
		web("updateLscRules", "useLsc", "N");
		assertTrue(read("conf/extra/lsc-rules.properties").startsWith("#"));
	}

	@Test
	public void virtualHostsAreCreatedUpdatedAndServed() throws Exception {
		// Rewrite rules go to their own file, which the vhost conf includes.
		assertNull(vhost("createVhost", "shop", "rewrite", true, "rewriteConf", "RewriteEngine On\nRewriteRule ^/old/(.*)$ /new/$1 [R=301,L]\n").getString("failMessage"));
		String conf = read("conf/extra/vhost/shop.conf");
		// The vhost listens on ${SERVICE_PORT}, and its directives are indented by five spaces.
		assertTrue(conf, conf.startsWith("<VirtualHost *:${SERVICE_PORT}>\n     DocumentRoot \"${INSTALL_PATH}/shop\"\n     ServerName 127.0.0.1\n     ServerAlias shop.localhost\n"));
		assertTrue(conf, conf.contains("Include \"${INSTALL_PATH}/conf/extra/rewrite/rewrite_shop.conf\"\n") && conf.contains("<Directory \"${INSTALL_PATH}/shop\">\n         Options -Indexes\n"));
		// Each new vhost also gets its own URI map file.
		assertTrue(new File(WEB, "conf/extra/uriworkermap/uriworkermap_shop.properties").isFile());
		MessageMap list = web("retrieveVhostList");
		// Splitting on the VirtualHost type marker gives one more piece than there are matches, so
		// minus 1 gives 2: vhost_default and shop.
		assertEquals("MPM_EVENT 2", list.getString("mpmType") + " " + (list.getString("virtualHostEnclosures").split("\"type\":\"VirtualHost\"").length - 1));
		MessageMap one = web("retrieveVhost", "vhostId", "shop");
		assertTrue(one.getString("rewriteConf").contains("RewriteRule") && one.getString("virtualHostEnclosures").contains("\"value\":\"\\\"${INSTALL_PATH}/shop\\\"\""));
		// An id holding a path is refused before any file is written.
		assertEquals("Invalid virtual host id: ../x", web("createVhost", "vhostId", "../x").getString("failMessage"));
		assertTrue(vhost("updateVhost", "shop", "directoryOptions", "Bogus").getString("failMessage").contains("Illegal option Bogus"));
		// The refused update leaves shop.conf byte for byte as it was.
		assertEquals(conf, read("conf/extra/vhost/shop.conf"));

		assertEquals("SUCC", start("startApacheNonSslServer").getString("result"));
		String port = "http://127.0.0.1:" + (17100 + OFFSET);
		assertEquals("200 shop", get(port + "/"));
		// The rewrite rule redirects /old/x to /new/x with a 301.
		assertEquals("301 " + port + "/new/x", get(port + "/old/x"));
		// The name localhost matches neither shop's ServerName nor its alias, so another vhost's
		// page answers.
		assertTrue(get(port.replace("127.0.0.1", "localhost") + "/").endsWith("<body>web01</body></html>"));
		// the piped error log, through rotatelogs
		for (int i = 0; i < 20 && new File(WEB, "logs").list((dir, name) -> name.startsWith("shop_error.log_")).length == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, new File(WEB, "logs").list((dir, name) -> name.startsWith("shop_error.log_")).length);
	}

	@Test
	public void proxySslAndDeletion() throws Exception {
		vhost("createVhost", "shop");
		int was01 = 17111 + OFFSET;
		// Puts a balancer on shop, which blocks deleting that vhost.
		assertNull(balancer("create", "shop", Arrays.asList(worker("was01", was01, "create"))).getString("failMessage"));
		// The failMessage shows the refusal; the next check shows nothing else was deleted.
		assertEquals("Cannot delete virtual host because load balancer exists.", web("deleteVhost", "vhostIdList", Arrays.asList("shop")).getString("failMessage"));
		// the list is refused whole: the vhost before shop stays
		assertEquals("Cannot delete virtual host because load balancer exists.", web("deleteVhost", "vhostIdList", Arrays.asList("vhost_default", "shop")).getString("failMessage"));
		assertTrue(new File(WEB, "conf/extra/vhost/vhost_default.conf").exists());
		// Pairs for the SLB update. vhostId is repeated here, and the last element is proxyTTL, so
		// later steps change it in place.
		Object[] proxy = { "proxy", true, "proxyProtocol", "http", "proxyAddress", "127.0.0.1:" + (17110 + OFFSET) + "/$1", "proxyMatch", "^/api/(.*)$", "vhostId", "shop", "proxyTTL", "30" };
		assertNull(vhost("updateVhost", "shop", proxy).getString("failMessage"));
		// The proxy file holds exactly one ProxyPassMatch line and one TTL line.
		assertEquals("ProxyPassMatch ^/api/(.*)$ http://127.0.0.1:" + (17110 + OFFSET) + "/$1\nProxyLENATTL 30\n", read("conf/extra/proxy/proxy_shop.conf"));
		// While the proxy is on, shop.conf has no JkMountFile, and lb_app's balance_workers line
		// is gone.
		assertFalse(read("conf/extra/vhost/shop.conf").contains("JkMountFile"));
		assertFalse(read("conf/extra/workers.properties").contains(LB + "balance_workers"));
		// a vhost that was a proxy already keeps its balancers' workers
		web("updateLoadBalancersWorkers", "loadBalancerList", Arrays.asList(map("name", "lb_app", "workerList", Arrays.asList(worker("was01", was01, "none")))));
		proxy[proxy.length - 1] = "60";
		// The vhost is already a proxy, so only the TTL changes, and the workers just set again
		// stay.
		assertNull(web("updateVhostSlbResource", proxy).getString("failMessage"));
		assertTrue(read("conf/extra/proxy/proxy_shop.conf").endsWith("ProxyLENATTL 60\n") && read("conf/extra/workers.properties").contains(LB + "balance_workers=was01\n"));
		proxy[proxy.length - 1] = "soon";
		// A TTL that is not a number is refused, and the proxy file keeps 60.
		assertTrue(web("updateVhostSlbResource", proxy).getString("failMessage").contains("ProxyLENATTL takes a number of seconds"));
		assertTrue(read("conf/extra/proxy/proxy_shop.conf").endsWith("ProxyLENATTL 60\n"));
		assertNull(web("updateVhostSlbResource", "vhostId", "shop", "proxy", false).getString("failMessage"));
		// Turning the proxy off brings back JkMountFile and deletes the proxy file.
		assertTrue(read("conf/extra/vhost/shop.conf").contains("JkMountFile") && !new File(WEB, "conf/extra/proxy/proxy_shop.conf").exists());

		String key = WEB + "/conf/extra/ssl/shop";
		// A self-signed certificate for localhost, including a subjectAltName, so an HTTPS request
		// to localhost can pass hostname checks. openssl must exit with 0.
		assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=localhost",
				"-addext", "subjectAltName=DNS:localhost", "-keyout", key + ".key", "-out", key + ".crt").start().waitFor());
		// SSL on port 17101 + OFFSET with no chain or CA file.
		MessageMap ssl = vhost("updateVhost", "shop", "ssl", true, "sslPort", 17101 + OFFSET, "sslCertificateFile", key + ".crt", "sslCertificateKeyFile",
				key + ".key", "sslCertificateChainFile", "", "sslCACertificateFile", "");
		assertEquals("Y", ssl.getString("apacheSslPassUsed"));
		assertTrue(read("conf/extra/vhost/shop.conf").contains("</VirtualHost>\n<VirtualHost *:" + (17101 + OFFSET) + ">\n"));
		// Turning SSL on appends the httpd-ssl.conf Include as the last line of httpd.conf.
		assertTrue(read("conf/httpd.conf").endsWith("Include ${INSTALL_PATH}/conf/extra/httpd-ssl.conf\n"));
		assertTrue(web("checkSSLConfig").getBoolean("checkSSLConfig"));
		// Started with an empty password.
		assertEquals("SUCC", start("startApacheSslServer", "password", "").getString("result"));
		// A trust store holding only this certificate, so the 200 comes only if httpd presents the
		// key just made.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null);
		try (FileInputStream crt = new FileInputStream(key + ".crt")) {
			trust.setCertificateEntry("shop", CertificateFactory.getInstance("X.509").generateCertificate(crt));
		}
		TrustManagerFactory trusts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trusts.init(trust);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trusts.getTrustManagers(), null);
		HttpsURLConnection https = (HttpsURLConnection) new URL("https://localhost:" + (17101 + OFFSET) + "/").openConnection();
		https.setSSLSocketFactory(context.getSocketFactory());
		assertEquals(200, https.getResponseCode());

		// The defaults have ssl false, so this update undoes SSL and reports N.
		assertEquals("N", vhost("updateVhost", "shop").getString("apacheSslPassUsed"));
		assertFalse(read("conf/httpd.conf").contains("httpd-ssl") || read("conf/extra/vhost/shop.conf").contains("SSL") || web("checkSSLConfig").getBoolean("checkSSLConfig"));
		// The balancer must go first, since deleteVhost refuses a vhost that still has one.
		web("deleteWasConnectorTabLoadBalancer", "loadBalancers", Arrays.asList(map("loadBalanceValue", "lb_app")));
		assertNull(web("deleteVhost", "vhostIdList", Arrays.asList("shop")).getString("failMessage"));
		assertEquals("[vhost_default]", web("retrieveVhostIdList").getStringList("vhostIdList").toString());
		// Deleting the vhost also removes its URI map file.
		assertFalse(new File(WEB, "conf/extra/vhost/shop.conf").exists() || new File(WEB, "conf/extra/uriworkermap/uriworkermap_shop.properties").exists());
	}
}
