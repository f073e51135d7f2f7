/*
 * Drives the /application handlers against was01 and ee01 while both run, through TestHome.call,
 * and checks the replies with the on, list and read helpers and the APPS, WAS and EE paths shared
 * from ApplicationHandlerTest. The class setup starts both servers and then polls both lists until
 * neither reports SERVER_STOPPED, so the tests see live states such as STARTED. The class teardown
 * stops both servers again. Each test undoes what it deploys or creates, so the listings asserted
 * by the other tests stay the same.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.handler.ApplicationHandlerTest.APPS;
import static argo.node.agent.server.handler.ApplicationHandlerTest.EE;
import static argo.node.agent.server.handler.ApplicationHandlerTest.WAS;
import static argo.node.agent.server.handler.ApplicationHandlerTest.list;
import static argo.node.agent.server.handler.ApplicationHandlerTest.on;
import static argo.node.agent.server.handler.ApplicationHandlerTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import argo.agent.common.message.MessageMap;
import argo.node.agent.server.TestHome;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application jobs on the running stand-ins was01 and ee01: the JMX branches, through the server's Host,
 * Deployer, WebModule and ArgoJMXDeployer MBeans.
 */
public class ApplicationHandlerRunningTest {

	@BeforeClass
	public static void startServers() throws Exception {
		// Both servers are started before any polling, and the loop below waits on both.
		TestHome.startServer("was01");
		TestHome.startServer("ee01");
		// the first JMX attach starts the server's management agent and may outlast the 2 s connect timeout
		for (int i = 0; i < 20 && (list(call("/application/applicationList", on("was01"))).contains("SERVER_STOPPED")
				|| list(call("/application/applicationListEE", on("ee01"))).contains("SERVER_STOPPED")); i++) {
			// At most 20 rounds of 500 ms, about 10 s in all; if a server still reports
			// SERVER_STOPPED after that, the loop ends and the tests run anyway.
			Thread.sleep(500);
		}
	}

	@AfterClass
	public static void stopServers() throws Exception {
		// Stopping both returns the home to the stopped state that the file-branch tests in
		// ApplicationHandlerTest expect.
		TestHome.stopServer("was01");
		TestHome.stopServer("ee01");
	}

	@Test
	public void listsComeFromTheServers() throws Exception {
		String was = list(call("/application/applicationList", on("was01")));
		// list strips the APPS prefix from docBase, so demo's docBase prints as demo, while shop,
		// which lives under the server's webapps folder, keeps its full path.
		assertTrue(was, was.contains("demo war demo /demo STARTED|"));
		assertTrue(was, was.contains("shop war " + WAS + "/webapps/shop.war /shop STARTED|"));
		// An ejb jar has no context path, so its path field is empty, which leaves two spaces
		// before STARTED.
		assertTrue(list(call("/application/applicationListEE", on("ee01"))).startsWith("ejb1 ejb ejb1.jar  STARTED|"));
		assertTrue(call("/application/applicationListEE", on("was01")).containsKey("failMessage")); // no EE deployer
		assertTrue(call("/application/retrieveDeploymentDescriptor", on("was01", "applicationName", "shop"))
				.getString("applicationDescriptor").contains("<display-name>shop<"));
	}

	@Test
	public void applicationsAreStoppedStartedAndReloaded() throws Exception {
		// Start, stop and reload reply with an empty map on success, and with failMessage when
		// they fail.
		assertEquals("{}", call("/application/stop", on("was01", "applicationName", "demo")).toString());
		assertTrue(list(call("/application/applicationList", on("was01"))).contains("demo war demo /demo STOPPED|"));
		assertEquals("{}", call("/application/start", on("was01", "applicationName", "demo")).toString());
		// Reload runs on a started application, and the list after it must show STARTED again.
		assertEquals("{}", call("/application/reload", on("was01", "applicationName", "demo")).toString());
		assertTrue(list(call("/application/applicationList", on("was01"))).contains("demo war demo /demo STARTED|"));
		for (String op : new String[] { "start", "stop", "reload" }) {
			assertEquals("The application is not found, so unable to " + op + " application.",
					call("/application/" + op, on("was01", "applicationName", "none")).getString("failMessage"));
		}
		// a start fails while the docBase is missing
		File gone = new File(WAS, "conf/Catalina/localhost/gone.xml");
		// The handler finds gone through this context file, even though its docBase under APPS
		// does not exist, which is why the reply is the start failure rather than the not-found
		// message.
		Files.writeString(gone.toPath(), "<Context docBase=\"" + APPS + "gone\" path=\"/gone\"/>");
		assertEquals("Fail to start application.", call("/application/start", on("was01", "applicationName", "gone")).getString("failMessage"));
		// Deleting the file keeps gone out of the other tests' listings.
		assertTrue(gone.delete());
	}

	@Test
	public void warsAreDeployedAndUndeployedThroughTheDeployer() throws Exception {
		MessageMap deploy = on("was01", "contextPath", "/r1", "docBase", APPS + "hello.war");
		// On a running server serverStatus comes back empty, where the stopped-server tests get
		// SERVER_STOPPED.
		assertEquals("{serverStatus=}", call("/application/deploy", deploy).toString());
		assertTrue(list(call("/application/applicationList", on("was01"))).contains("r1 war hello.war /r1 STARTED|"));
		// The deployer writes a context file r1.xml, and the undeploy below must remove it.
		assertTrue(new File(WAS, "conf/Catalina/localhost/r1.xml").isFile());
		assertEquals("Application already exists at context path /r1", call("/application/deploy", deploy).getString("failMessage"));
		// none.war does not exist under APPS.
		assertEquals("Cannot deploy document base for path " + APPS + "none.war",
				call("/application/deploy", on("was01", "contextPath", "/r2", "docBase", APPS + "none.war")).getString("failMessage"));

		// r3 exists only as a war copied into webapps, with no context file, so the second
		// undeploy covers that case while the first removes r1's context file.
		Files.copy(new File(APPS + "hello.war").toPath(), new File(WAS, "webapps/r3.war").toPath());
		assertEquals("{}", call("/application/undeploy", on("was01", "path", "/r1")).toString());
		assertEquals("{}", call("/application/undeploy", on("was01", "path", "/r3")).toString());
		assertFalse(new File(WAS, "conf/Catalina/localhost/r1.xml").exists() || new File(WAS, "webapps/r3.war").exists());
		// No context path beginning with /r remains after both undeploys.
		assertFalse(list(call("/application/applicationList", on("was01"))).contains("/r"));
		assertEquals("The application is not found, so unable to undeploy application.",
				call("/application/undeploy", on("was01", "path", "/r1")).getString("failMessage"));
	}

	@Test
	public void earsAreDeployedAndUndeployedThroughTheEnterpriseDeployer() throws Exception {
		// Deploying an ear unpacks it under apps/ear1 and adds a Deployments file entry to
		// conf/enterprise.xml; both are checked below.
		assertEquals("{serverStatus=}", call("/application/deployEE", on("ee01", "docBase", APPS + "ear1.ear")).toString());
		File unpacked = new File(EE, "apps/ear1");
		// The ear's modules follow it, each prefixed with +; on the running server the ejb shows
		// as ejb2Bean and the war's docBase as web1.war, unlike the stopped-server listing in
		// ApplicationHandlerTest.
		assertEquals("ejb1 ejb ejb1.jar  STARTED|ear1 ear ear1.ear  STARTED|+ejb2Bean ejb ejb2.jar  STARTED|+web1 war web1.war /web1 STARTED|",
				list(call("/application/applicationListEE", on("ee01"))));
		assertTrue(new File(unpacked, "web1.war").isFile());
		assertTrue(read(new File(EE, "conf/enterprise.xml")).contains("<Deployments file=\"" + APPS + "ear1.ear\"/>"));
		assertEquals("Fail to deploy application. [" + APPS + "ear1.ear] is already in use.",
				call("/application/deployEE", on("ee01", "docBase", APPS + "ear1.ear")).getString("failMessage"));

		// EE undeploy is keyed by docBase, where war undeploy is keyed by path.
		assertEquals("{}", call("/application/undeployEE", on("ee01", "docBase", APPS + "ear1.ear")).toString());
		assertFalse(unpacked.exists());
		assertFalse(read(new File(EE, "conf/enterprise.xml")).contains("ear1"));
		// Only ejb1 remains, as it was before the test.
		assertEquals("ejb1 ejb ejb1.jar  STARTED|", list(call("/application/applicationListEE", on("ee01"))));
		assertEquals("The application is not found, so unable to undeploy application.",
				call("/application/undeployEE", on("ee01", "docBase", APPS + "ear1.ear")).getString("failMessage"));
	}
}
