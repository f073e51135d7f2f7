/*
 * Starts was01 once for the class, with two application context files under
 * conf/Catalina/localhost, and asks the handler for its datasource list. Each resource comes back
 * as resource_0, resource_1 and so on, with location, name and baseName. The running-server test
 * expects server.xml's global resource first, the dstest application's resource, and nothing from
 * the application named lena. The other test uses a server that is not running and one that does
 * not exist.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.TestHome.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import argo.agent.common.message.MessageMap;
import argo.node.agent.server.TestHome;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /resource/retrieveDatasourceList: the <Resource>s of conf/context.xml, server.xml's global ones and those
 * of each application the running server's Host MBean lists (its context file in the Deployer's configBaseName).
 */
public class MonitoringDatasourceHandlerTest {

	private static final File APPS = new File(HOME, "servers/was01/conf/Catalina/localhost");
	/**
	 * %s is filled with the application name, giving a resource named jdbc/<name>.
	 */
	private static final String RESOURCE = "<Context><Resource name=\"jdbc/%s\" type=\"javax.sql.DataSource\" url=\"jdbc:h2:mem:x\"/></Context>";

	@BeforeClass
	public static void startServer() throws Exception {
		// The files are written before the server starts, so it loads both applications.
		FileUtils.writeStringToFile(new File(APPS, "dstest.xml"), String.format(RESOURCE, "dstest"), "UTF-8");
		FileUtils.writeStringToFile(new File(APPS, "lena.xml"), String.format(RESOURCE, "lena"), "UTF-8");
		TestHome.startServer("was01");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		TestHome.stopServer("was01");
		// The context files are removed only after the server is stopped.
		new File(APPS, "dstest.xml").delete();
		new File(APPS, "lena.xml").delete();
	}

	@Test
	public void datasourceList() throws Exception {
		MessageMap list = call("/resource/retrieveDatasourceList", map("serverName", "was01"));
		// the first JMX attach starts the server's management agent and may outlast the connect timeout
		for (int i = 0; i < 10 && list.containsKey("failMessage"); i++) {
			Thread.sleep(500);
			list = call("/resource/retrieveDatasourceList", map("serverName", "was01"));
		}
		StringBuilder found = new StringBuilder();
		// Resources are read until the first missing index.
		for (int i = 0; list.containsKey("resource_" + i); i++) {
			MessageMap resource = list.getMessageMap("resource_" + i);
			found.append(resource.getString("location")).append(' ').append(resource.getString("name")).append(' ')
					.append(resource.getString("baseName")).append('|');
		}
		// The global resource comes first and has no baseName, which the builder prints as "null".
		assertTrue(found.toString(), found.toString().startsWith("server jdbc/globalDS null|"));
		assertTrue(found.toString(), found.toString().contains("|application jdbc/dstest dstest|"));
		assertTrue(found.toString(), !found.toString().contains("jdbc/lena")); // the "lena" application is left out
		assertEquals(null, list.getString("failMessage"));
	}

	@Test
	public void serverNotRunning() throws Exception {
		// ee01 is not running, yet server.xml's global resource is still listed, along with the
		// failMessage. An unknown server gets the same message.
		MessageMap list = call("/resource/retrieveDatasourceList", map("serverName", "ee01"));
		assertEquals("jdbc/globalDS", list.getMessageMap("resource_0").getString("name"));
		assertEquals("Fail to get the attribute values of <Resource> element.", list.getString("failMessage"));
		assertEquals("Fail to get the attribute values of <Resource> element.", call("/resource/retrieveDatasourceList", map("serverName", "none")).getString("failMessage"));
	}
}
