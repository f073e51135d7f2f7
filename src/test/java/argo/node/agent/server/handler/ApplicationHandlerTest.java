/*
 * Exercises the /application handlers against was01 and ee01 while both are stopped, so the agent
 * works from the files in the test home: the context files under conf/Catalina/localhost,
 * conf/enterprise.xml and the sample applications under APPS. The class setup waits until neither
 * server has a live pid, because the replies differ when a server runs (live states instead of
 * SERVER_STOPPED). The static helpers on, list and read, with the APPS, WAS and EE paths, are
 * shared with ApplicationHandlerRunningTest, which sends the same calls to running servers. Tests
 * delete the files they create, so the listings stay the same from test to test.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.TestHome.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import argo.agent.common.message.MessageMap;
import argo.node.agent.server.status.ProcessStatusManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application jobs on the stopped stand-ins was01 (lena-se) and ee01 (lena-ee): the file branches, which
 * read and write the context files, conf/enterprise.xml and the sample wars, jars and ears of the home.
 */
public class ApplicationHandlerTest {

	/**
	 * The trailing slash lets tests append file names directly, and lets list strip the prefix to
	 * leave bare names such as hello.war.
	 */
	static final String APPS = HOME + "/apps/";
	static final File WAS = new File(HOME, "servers/was01"), EE = new File(HOME, "servers/ee01");

	@BeforeClass
	public static void serversStopped() throws Exception {
		// another test's server may still be seen running until the status pool's next round
		for (int i = 0; i < 100 && (ProcessStatusManager.getProcessStatus("was01").getPid() >= 0
				|| ProcessStatusManager.getProcessStatus("ee01").getPid() >= 0); i++) {
			// At most 100 rounds of 100 ms, about 10 s; a pid of 0 or more counts as running, so
			// the loop waits for a negative pid on both servers, and after the limit the tests run
			// regardless.
			Thread.sleep(100);
		}
	}

	/**
	 * Builds the request for one server: map turns the alternating key and value arguments into
	 * entries, and serverName is added to them.
	 */
	static MessageMap on(String server, String... keyValues) {
		MessageMap param = map(keyValues);
		param.putString("serverName", server);
		return param;
	}

	/** The applications as "baseName type docBase path stateName|", indented ones after "+". */
	static String list(MessageMap reply) {
		StringBuilder sb = new StringBuilder();
		for (MessageMap a : reply.getMessageMapList("applications")) {
			// indentYn marks a module nested in an ear and prints a leading +; docBase loses the
			// APPS prefix, so APPS + "hello.war" prints as hello.war, and an empty path leaves two
			// spaces before stateName.
			sb.append(a.getBoolean("indentYn") ? "+" : "").append(a.getString("baseName")).append(' ').append(a.getString("applicationType"))
					.append(' ').append(a.getString("docBase").replace(APPS, "")).append(' ').append(a.getString("path")).append(' ')
					.append(a.getString("stateName")).append('|');
		}
		return sb.toString();
	}

	static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	@Test
	public void contextDescriptorIsReadAndUpdatedWithBackups() throws Exception {
		// Each element of demo.xml comes back as its own map, the repeated ones numbered from _0:
		// the Context, a Resource, a ResourceLink and the global resource it links to.
		MessageMap demo = call("/application/retrieveContextDescriptor", on("was01", "applicationName", "demo"));
		assertEquals(APPS + "demo", demo.getMessageMap("context").getString("docBase"));
		assertEquals("jdbc/globalDS", demo.getMessageMap("resourceLink_0").getString("global"));
		assertEquals("jdbc/demoDS", demo.getMessageMap("resource_0").getString("name"));
		assertEquals("jdbc/globalDS", demo.getMessageMap("globalResource_0").getString("name"));
		// An unknown application name has no context file to read.
		assertEquals("Fail to read the attribute values of <Context>, <Resource>, <ResourceLink> elements.",
				call("/application/retrieveContextDescriptor", on("was01", "applicationName", "none")).getString("failMessage"));

		File upd = new File(WAS, "conf/Catalina/localhost/upd.xml");
		// upd is a copy of demo.xml, so deleting it afterwards undoes the update.
		Files.copy(new File(WAS, "conf/Catalina/localhost/demo.xml").toPath(), upd.toPath());
		MessageMap param = on("was01", "applicationName", "upd", "crossContext", "true", "reloadable", "true");
		// lastModified is set on the rewritten file, as checked against upd.lastModified below.
		param.putLong("lastModified", 1500000000000L);
		assertEquals("{}", call("/application/updateContext", param).toString());
		// The two new attributes are written into the same Context element as the existing docBase
		// and path.
		assertTrue(read(upd).contains("crossContext=\"true\" docBase=\"" + APPS + "demo\" path=\"/demo\" reloadable=\"true\""));
		assertEquals(1500000000000L, upd.lastModified());
		// The backups go to the server's history folder under the same relative path as the file.
		assertEquals(2, new File(WAS, "history/conf/Catalina/localhost/upd.xml").list().length); // before and after
		assertTrue(upd.delete());
		// With upd deleted, the same update has no file to rewrite.
		assertEquals("Fail to update the attribute values of <Context> element.",
				call("/application/updateContext", param).getString("failMessage"));
	}

	@Test
	public void deploymentDescriptorsOfWarsJarsAndEars() throws Exception {
		String descriptor = "/application/retrieveDeploymentDescriptor";
		// On was01, web.xml is read from a folder (demo) or from a war (hello.war); a jar or a
		// missing path gives the same failure.
		assertTrue(call(descriptor, on("was01", "docBase", APPS + "demo")).getString("applicationDescriptor").contains("<display-name>demo<"));
		assertTrue(call(descriptor, on("was01", "docBase", APPS + "hello.war")).getString("applicationDescriptor").contains("<display-name>hello<"));
		assertEquals("Unable to read a file web.xml.", call(descriptor, on("was01", "docBase", APPS + "ejb1.jar")).getString("failMessage"));
		assertEquals("Unable to read a file web.xml.", call(descriptor, on("was01", "docBase", APPS + "none")).getString("failMessage"));

		String ee = "/application/retrieveDeploymentDescriptorEE";
		// The EE call needs no serverName; applicationType picks the descriptor: ejb reads
		// ejb-jar.xml, and ear reads application.xml from a packed file or from a folder such as
		// ear2.
		assertTrue(call(ee, map("docBase", APPS + "ejb1.jar", "applicationType", "ejb")).getString("applicationDescriptor").contains("<ejb-name>ejb1Bean<"));
		assertTrue(call(ee, map("docBase", APPS + "ear1.ear", "applicationType", "ear")).getString("applicationDescriptor").contains("<ejb>ejb2.jar<"));
		assertTrue(call(ee, map("docBase", APPS + "ear2", "applicationType", "ear")).getString("applicationDescriptor").contains("<web-uri>software.war<"));
		// A type that does not match the archive names the descriptor file that was looked for.
		assertEquals("The file ejb-jar.xml does not exist.", call(ee, map("docBase", APPS + "hello.war", "applicationType", "ejb")).getString("failMessage"));
		assertEquals("The file application.xml does not exist.", call(ee, map("docBase", APPS + "demo", "applicationType", "ear")).getString("failMessage"));
	}

	@Test
	public void warsAreDeployedAndUndeployedInTheFiles() throws Exception {
		// contextPath has no leading slash here, yet the context file gets path /t1;
		// unpackWAR=false is passed through and reloadable is written as false.
		MessageMap deploy = on("was01", "contextPath", "t1", "docBase", APPS + "hello.war", "unpackWAR", "false");
		// With the server stopped, deploy writes the files and reports serverStatus
		// SERVER_STOPPED.
		assertEquals("{serverStatus=SERVER_STOPPED}", call("/application/deploy", deploy).toString());
		assertTrue(read(new File(WAS, "conf/Catalina/localhost/t1.xml")).contains("<Context docBase=\"" + APPS + "hello.war\" path=\"/t1\" reloadable=\"false\" unpackWAR=\"false\"/>"));
		assertTrue(list(call("/application/applicationList", on("was01"))).contains("t1 war hello.war /t1 SERVER_STOPPED|"));
		assertEquals("Application already exists at context path /t1", call("/application/deploy", deploy).getString("failMessage"));
		// ear2 is an enterprise folder, and it is refused as a war docBase.
		assertEquals("Cannot deploy document base for path " + APPS + "ear2",
				call("/application/deploy", on("was01", "contextPath", "/t2", "docBase", APPS + "ear2")).getString("failMessage"));
		MessageMap root = on("was01", "contextPath", "/", "docBase", APPS + "demo");
		// When masterContents is given, it is written as the context file exactly as sent, and the
		// root path / is stored as ROOT.xml.
		root.putByteArray("masterContents", "<Context path=\"\"/>".getBytes());
		assertEquals("{serverStatus=SERVER_STOPPED}", call("/application/deploy", root).toString());
		assertEquals("<Context path=\"\"/>", read(new File(WAS, "conf/Catalina/localhost/ROOT.xml")));

		// t3 exists only as a war in webapps, so undeploying /t3 must remove the war rather than a
		// context file.
		Files.copy(new File(APPS + "hello.war").toPath(), new File(WAS, "webapps/t3.war").toPath());
		// The root application is undeployed by path /, which maps back to ROOT.xml.
		for (String path : new String[] { "/t1", "/", "/t3" }) {
			assertEquals("{}", call("/application/undeploy", on("was01", "path", path)).toString());
		}
		assertFalse(new File(WAS, "conf/Catalina/localhost/t1.xml").exists() || new File(WAS, "conf/Catalina/localhost/ROOT.xml").exists());
		assertFalse(new File(WAS, "webapps/t3.war").exists());
	}

	@Test
	public void enterpriseApplicationsAreListedDeployedAndUndeployedInEnterpriseXml() throws Exception {
		// Before any deploy, ee01's listing holds only ejb1.
		assertEquals("ejb1 ejb ejb1.jar  SERVER_STOPPED|", list(call("/application/applicationListEE", on("ee01"))));
		assertEquals("{serverStatus=SERVER_STOPPED}", call("/application/deployEE", on("ee01", "docBase", APPS + "ear1.ear")).toString());
		// A packed ear is recorded as a Deployments file entry and a folder as a dir entry, in
		// deploy order.
		assertEquals("{serverStatus=SERVER_STOPPED}", call("/application/deployEE", on("ee01", "docBase", APPS + "ear2")).toString());
		assertTrue(read(new File(EE, "conf/enterprise.xml")).contains("<Deployments file=\"" + APPS + "ear1.ear\"/><Deployments dir=\"" + APPS + "ear2\"/>"));
		// With the server stopped, each ear's modules are read from its archive or folder: ear1
		// holds ejb2 and web1, and ear2 holds the software war at /web2 and ajar.
		assertEquals("ejb1 ejb ejb1.jar  SERVER_STOPPED|ear1 ear ear1.ear  SERVER_STOPPED|+ejb2 ejb ejb2.jar  SERVER_STOPPED|"
				+ "+web1 war web1 /web1 SERVER_STOPPED|ear2 ear ear2  SERVER_STOPPED|+software war software /web2 SERVER_STOPPED|"
				+ "+ajar ejb ajar.jar  SERVER_STOPPED|",
				list(call("/application/applicationListEE", on("ee01"))));
		assertEquals("Fail to deploy application. [" + APPS + "ear1.ear] is already in use.",
				call("/application/deployEE", on("ee01", "docBase", APPS + "ear1.ear")).getString("failMessage"));
		// A war is refused as an enterprise docBase, just as ear2 was refused as a war docBase.
		assertEquals("Cannot deploy document base for path " + APPS + "hello.war",
				call("/application/deployEE", on("ee01", "docBase", APPS + "hello.war")).getString("failMessage"));

		File unpacked = new File(EE, "apps/ear1/META-INF"); // where the server unpacked ear1.ear (conf/system.properties)
		// mkdirs returns false if the folder is already there, so a folder left over from an
		// earlier run fails the test here.
		assertTrue(unpacked.mkdirs());
		assertEquals("{}", call("/application/undeployEE", on("ee01", "docBase", APPS + "ear1.ear")).toString());
		assertEquals("{}", call("/application/undeployEE", on("ee01", "docBase", APPS + "ear2")).toString());
		// Undeploying ear1 removes the whole unpacked apps/ear1 folder, not just META-INF.
		assertFalse(unpacked.getParentFile().exists());
		assertFalse(read(new File(EE, "conf/enterprise.xml")).matches("(?s).*ear[12].*"));
		// history keeps copies of enterprise.xml from the writes above; the test requires at least
		// three rather than an exact count.
		assertTrue(new File(EE, "history/conf/enterprise.xml").list().length >= 3);
	}

	@Test
	public void applicationsAreComparedWithTheMasterCopy() throws Exception {
		// contextRoot, docBase and masterContents describe what the master copy expects for demo,
		// and the reply compares each of them with what was01 has.
		MessageMap check = on("was01", "docBase", APPS + "demo", "contextRoot", "/demo", "applicationName", "demo");
		check.putByteArray("masterContents", Files.readAllBytes(new File(WAS, "conf/Catalina/localhost/demo.xml").toPath()));
		// Identical contents give equalYn and descYn true, and docBaseYn is left out.
		assertEquals("{equalYn=true, deployYn=true, descYn=true}", call("/application/applicationCheck", check).toString());
		check.putByteArray("masterContents", "<Context docBase=\"/elsewhere\" path=\"/demo\"/>".getBytes());
		// Once the contents differ, equalYn and descYn turn false and docBaseYn appears in the
		// reply.
		assertEquals("{equalYn=false, deployYn=true, descYn=false, docBaseYn=true}", call("/application/applicationCheck", check).toString());
		check.putString("contextRoot", "/other");
		check.putString("docBase", APPS + "other");
		// With a context root and docBase that was01 lacks, deployYn and docBaseYn turn false as
		// well.
		assertEquals("{equalYn=false, deployYn=false, descYn=false, docBaseYn=false}", call("/application/applicationCheck", check).toString());

		MessageMap ee = on("ee01", "docBase", APPS + "ejb1.jar", "contextRoot", "", "applicationName", "ejb1", "appType", "ejb");
		// The EE check reports no descYn; ejb1, deployed from ejb1.jar, matches.
		assertEquals("{equalYn=true, deployYn=true}", call("/application/applicationCheckEE", ee).toString());
		ee.putString("docBase", APPS + "ear1.ear");
		ee.putString("appType", "ear");
		// ear1.ear is not deployed on ee01 in this test, so deployYn is false while docBaseYn is
		// true.
		assertEquals("{equalYn=false, deployYn=false, docBaseYn=true}", call("/application/applicationCheckEE", ee).toString());
		// on("none") names an unknown server and carries no docBase.
		assertEquals("Fail to check the deployment status of application.", call("/application/applicationCheck", on("none")).getString("failMessage"));
	}

	@Test
	public void unknownServerGivesFailMessages() throws Exception {
		// Every listed command must answer an unknown server with failMessage, whichever
		// parameters it reads.
		for (String command : List.of("applicationList", "applicationListEE", "deploy", "undeploy", "deployEE", "undeployEE", "start")) {
			assertTrue(command, call("/application/" + command, on("none", "docBase", APPS + "demo", "path", "/x")).containsKey("failMessage"));
		}
		// The control case: a known server gives no failMessage.
		assertNull(call("/application/applicationList", on("was01")).getString("failMessage"));
	}
}
