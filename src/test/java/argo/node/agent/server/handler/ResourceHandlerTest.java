/*
 * Exercises the /resource handlers on was01 through TestHome.call and checks their effect by
 * reading conf/context.xml, conf/server.xml, the restest context file and bin/setenv.sh back from
 * disk. The handlers cover data sources in four locations, resource links in an application, XA
 * companions, touching files, the JDBC jar line on the CLASSPATH and a live connection test.
 * Before each test, save copies conf and bin aside and writes an empty restest context. After each
 * test, restore puts them back, so the tests share no state through those folders. The helpers
 * build request maps with serverName fixed to was01 and return the handler's reply map.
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Data sources (<Resource>) and resource links in was01's conf/context.xml, conf/server.xml and an
 * application's context file, touchFiles, the JDBC jar on setenv.sh's CLASSPATH and the connection test
 * through bin/dbconntest.sh. was01's conf and bin are put back after each test.
 */
public class ResourceHandlerTest {

	/**
	 * Every path read or checked in these tests is relative to this folder; SAVED holds the copy
	 * of its conf and bin between save and restore.
	 */
	private static final File WAS01 = new File(HOME, "servers/was01");
	private static final File SAVED = new File(HOME, "tmp/ResourceHandlerTest");

	/**
	 * Runs before every test, so each one starts from the same conf and bin and from a restest
	 * context with no resources or links, whatever an earlier test left.
	 */
	@Before
	public void save() throws Exception {
		FileUtils.copyDirectory(new File(WAS01, "conf"), new File(SAVED, "conf"));
		FileUtils.copyDirectory(new File(WAS01, "bin"), new File(SAVED, "bin"));
		FileUtils.writeStringToFile(new File(WAS01, "conf/Catalina/localhost/restest.xml"),
				"<Context path=\"/restest\" docBase=\"" + HOME + "/apps/restest\"></Context>", "UTF-8");
	}

	/**
	 * conf is deleted before the copy so files a test added there disappear; bin is only copied
	 * over, and SAVED is then removed so the next save starts empty.
	 */
	@After
	public void restore() throws Exception {
		FileUtils.deleteDirectory(new File(WAS01, "conf"));
		FileUtils.copyDirectory(SAVED, WAS01);
		FileUtils.deleteDirectory(SAVED);
	}

	/**
	 * Builds the map from alternating key/value strings, then sets serverName last, so a
	 * serverName among the pairs is overwritten.
	 */
	private static MessageMap was01(String... keyValues) {
		MessageMap param = map(keyValues);
		param.putString("serverName", "was01");
		return param;
	}

	/**
	 * Reads as UTF-8, the same charset save writes the restest context in.
	 */
	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(WAS01, path).toPath()), "UTF-8");
	}

	/**
	 * One entry of resourceList: a local link name pointing at a global resource name.
	 */
	private static MessageMap link(String name, String global) {
		return map("name", name, "type", "javax.sql.DataSource", "global", global);
	}

	private static MessageMap dataSource(String location, String name, String... more) {
		MessageMap param = was01("location", location, "applicationName", "restest", "name", name, "auth", "Container",
				"type", "javax.sql.DataSource", "driverClassName", "org.postgresql.Driver", "url", "jdbc:postgresql://127.0.0.1/db",
				"username", "u", "password", "p");
		param.putAll(map(more));
		return param;
	}

	@Test
	public void resourceLinksInAnApplication() throws Exception {
		MessageMap param = was01("applicationName", "restest");
		// Two links to the same global; a successful create answers with an empty map.
		param.putMessageMapList("resourceList", Arrays.asList(link("jdbc/a", "jdbc/globalDS"), link("jdbc/b", "jdbc/globalDS")));
		assertEquals("{}", call("/resource/createResourceLink", param).toString());
		// The element is written with global before name, which the exact substring relies on.
		assertTrue(read("conf/Catalina/localhost/restest.xml").contains("<ResourceLink global=\"jdbc/globalDS\" name=\"jdbc/b\""));

		// The reply merges the link with the global resource's attributes, which is why url comes
		// from server.xml, and adds globalList with every global resource.
		MessageMap link = call("/resource/retrieveResourceLink", was01("applicationName", "restest", "name", "jdbc/a", "global", "jdbc/globalDS"));
		assertEquals("jdbc:h2:mem:globalDS", link.getString("url")); // from server.xml's global resource
		assertEquals("jdbc/a", link.getString("name"));
		assertEquals("[{name=jdbc/globalDS}]", link.getMessageMapList("globalList").toString());

		// With jdbc/other added as a global, globalList grows to two entries and jdbc/b can be
		// pointed at it.
		call("/resource/createResource", dataSource("server", "jdbc/other"));
		param.putMessageMapList("resourceList", Arrays.asList(link("jdbc/b", "jdbc/other")));
		// The update lists only jdbc/b, yet jdbc/a stays in the file until the delete below
		// removes it.
		assertEquals("{}", call("/resource/updateResourceLink", param).toString());
		link = call("/resource/retrieveResourceLink", was01("applicationName", "restest", "name", "jdbc/b", "global", "jdbc/other"));
		assertEquals("jdbc/other", link.getString("global"));
		assertEquals(2, link.getMessageMapList("globalList").size());

		param.putStringList("nameList", new ArrayList<String>(Arrays.asList("jdbc/a")));
		assertEquals("{}", call("/resource/deleteResourceLink", param).toString());
		assertFalse(read("conf/Catalina/localhost/restest.xml").contains("jdbc/a"));
		// Each create, update and delete leaves copies in the history folder; only a lower bound
		// is checked, not an exact count.
		assertTrue(new File(WAS01, "history/conf/Catalina/localhost/restest.xml").list().length >= 4);
		// a global resource that does not exist
		assertTrue(call("/resource/retrieveResourceLink", was01("applicationName", "restest", "name", "jdbc/b", "global", "jdbc/none"))
				.containsKey("failMessage"));
	}

	@Test
	public void dataSourcesInEachLocation() throws Exception {
		// Each location answers with name, type and location; application puts the resource in the
		// restest context file.
		for (String location : new String[] { "context", "server", "both", "application" }) {
			assertEquals("{name=jdbc/" + location + ", type=javax.sql.DataSource, location=" + location + "}",
					call("/resource/createResource", dataSource(location, "jdbc/" + location)).toString());
		}
		// createResourceWithLastModified also sets the context file's modification time to the
		// given milliseconds, checked exactly on the next lines.
		MessageMap param = dataSource("application", "jdbc/stamped");
		param.putLong("lastModified", 1500000000000L);
		assertEquals("application", call("/resource/createResourceWithLastModified", param).getString("location"));
		assertEquals(1500000000000L, new File(WAS01, "conf/Catalina/localhost/restest.xml").lastModified());
		// A both resource is a global in server.xml plus a same-named ResourceLink in context.xml.
		assertTrue(read("conf/context.xml").contains("<ResourceLink global=\"jdbc/both\" name=\"jdbc/both\""));

		MessageMap list = call("/resource/retrieveResourceList", was01());
		// Without applicationName the list covers context.xml and server.xml only, and the global
		// jdbc/globalDS already in the files reports location both.
		assertEquals("context jdbc/context|both jdbc/globalDS|server jdbc/server|both jdbc/both|", locations(list));
		// With applicationName only that application's context file is listed.
		assertEquals("application jdbc/application|application jdbc/stamped|", locations(call("/resource/retrieveResourceList", was01("applicationName", "restest"))));
		// The select box uses the same resource_N keys, and jdbc/server is expected at index 1.
		assertEquals("jdbc/server", call("/resource/retrieveGlobalResourceForSelectBox", was01()).getMessageMap("resource_1").getString("name"));

		// Fields missing from the update are not kept apart from the given ones: maxActive is
		// added and url replaced.
		assertEquals("server", call("/resource/updateResource", dataSource("server", "jdbc/server", "url", "jdbc:postgresql://127.0.0.1/db2", "maxActive", "5")).getString("location"));
		MessageMap resource = call("/resource/retrieveResource", was01("location", "server", "name", "jdbc/server"));
		assertEquals("jdbc:postgresql://127.0.0.1/db2", resource.getString("url"));
		assertEquals("5", resource.getString("maxActive"));

		param = was01("applicationName", "restest");
		// nameList holds maps with name and location; deleting a both resource removes it from the
		// list of server resources as well.
		param.putMessageMapList("nameList", Arrays.asList(map("name", "jdbc/both", "location", "both"), map("name", "jdbc/context", "location", "context")));
		assertEquals("{}", call("/resource/deleteResource", param).toString());
		assertEquals("both jdbc/globalDS|server jdbc/server|", locations(call("/resource/retrieveResourceList", was01())));
		assertEquals("{}", call("/resource/deleteAllResourceInApplication", was01("applicationName", "restest")).toString());
		assertFalse(read("conf/Catalina/localhost/restest.xml").contains("<Resource"));

		// mistakes: a name that is not there, an application with no context file
		param.putMessageMapList("nameList", Arrays.asList(map("name", "jdbc/none", "location", "server")));
		// A missing name fails with failMessage, while an application without a context file is
		// reported under errorMessage instead.
		assertTrue(call("/resource/deleteResource", param).containsKey("failMessage"));
		assertTrue(call("/resource/retrieveResourceList", was01("applicationName", "none")).containsKey("errorMessage"));
	}

	/**
	 * Walks resource_0, resource_1, ... until the first missing index and writes "location name|"
	 * for each, so an empty reply gives "".
	 */
	private static String locations(MessageMap list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; list.containsKey("resource_" + i); i++) {
			MessageMap resource = list.getMessageMap("resource_" + i);
			text.append(resource.getString("location")).append(' ').append(resource.getString("name")).append('|');
		}
		return text.toString();
	}

	@Test
	public void xaDataSource() throws Exception {
		// The XaDataSource and JtaManaged extras make the handler write a second resource,
		// jdbc/xa_XA, with the XA factory and the PostgreSQL XA type derived from the driver.
		call("/resource/createResource", dataSource("context", "jdbc/xa", "XaDataSource", "jdbc/xa_XA", "JtaManaged", "true"));
		String context = read("conf/context.xml");
		assertTrue(context.contains("factory=\"argo.server.jdbc.pool.naming.ConvertableXADataSourceFactory\" name=\"jdbc/xa_XA\""));
		assertTrue(context.contains("type=\"org.postgresql.xa.PGXADataSource\""));
		// Reading the main resource reports the companion's name, while its own type stays
		// javax.sql.DataSource.
		MessageMap resource = call("/resource/retrieveResource", was01("location", "context", "name", "jdbc/xa"));
		assertEquals("jdbc/xa_XA", resource.getString("XaDataSource"));
		assertEquals("javax.sql.DataSource", resource.getString("type"));

		// An empty XaDataSource removes the companion; naming it again recreates it with the url
		// of this update.
		call("/resource/updateResource", dataSource("context", "jdbc/xa", "XaDataSource", ""));
		assertFalse(read("conf/context.xml").contains("jdbc/xa_XA"));
		call("/resource/updateResource", dataSource("context", "jdbc/xa", "XaDataSource", "jdbc/xa_XA", "url", "jdbc:postgresql://127.0.0.1/xa"));
		assertEquals("jdbc:postgresql://127.0.0.1/xa", call("/resource/retrieveResource", was01("location", "context", "name", "jdbc/xa_XA")).getString("url"));

		MessageMap param = was01();
		param.putMessageMapList("nameList", Arrays.asList(map("name", "jdbc/xa", "location", "context")));
		// Deleting the main resource also removes the companion, as no jdbc/xa substring is left
		// in the file.
		call("/resource/deleteResource", param);
		assertFalse(read("conf/context.xml").contains("jdbc/xa"));
	}

	@Test
	public void touchFiles() throws Exception {
		// An old time stamp makes the touch visible below.
		new File(WAS01, "conf/server.xml").setLastModified(1000000000000L);
		MessageMap param = was01();
		// Paths are accepted with or without a leading slash, and a path that does not exist is
		// left out of touchedFilePaths.
		param.putStringList("filePaths", new ArrayList<String>(Arrays.asList("conf/server.xml", "/conf/context.xml", "conf/none.xml")));
		assertEquals("[conf/server.xml, /conf/context.xml]", call("/resource/touchFiles", param).getStringList("touchedFilePaths").toString());
		assertTrue(new File(WAS01, "conf/server.xml").lastModified() > System.currentTimeMillis() - 60000);
	}

	@Test
	public void jdbcJarOnSetEnvClasspath() throws Exception {
		// An empty oldFileName only adds a line; the second call swaps a.jar for b.jar.
		assertEquals("{}", call("/resource/updateSetEnvClasspath", was01("uploadFileName", "a.jar", "oldFileName", "")).toString());
		assertEquals("{}", call("/resource/updateSetEnvClasspath", was01("uploadFileName", "b.jar", "oldFileName", "a.jar")).toString());
		// The jar line sits under the marker comment and points into lib/datasource under
		// CATALINA_HOME.
		assertTrue(read("bin/setenv.sh").contains("## Business System CLASSPATH\nCLASSPATH=\"${CLASSPATH}:${CATALINA_HOME}/lib/datasource/b.jar\"\n"));
		assertFalse(read("bin/setenv.sh").contains("a.jar"));
		// Rewriting setenv.sh keeps it executable.
		assertTrue(new File(WAS01, "bin/setenv.sh").canExecute());
		// A name with shell substitution is refused with "invalid file name".
		assertTrue(call("/resource/updateSetEnvClasspath", was01("uploadFileName", "$(x).jar", "oldFileName", ""))
				.getString("failMessage").contains("invalid file name"));
	}

	@Test
	public void dataSourceConnectionTest() throws Exception {
		// the H2 driver, uploaded to lib/datasource and put on the CLASSPATH as the Manager does
		File h2 = new File(Class.forName("org.h2.Driver").getProtectionDomain().getCodeSource().getLocation().toURI());
		// The H2 jar found on the test classpath is copied where an uploaded driver goes and then
		// added to the CLASSPATH.
		FileUtils.copyFileToDirectory(h2, new File(WAS01, "lib/datasource"));
		call("/resource/updateSetEnvClasspath", was01("uploadFileName", h2.getName(), "oldFileName", ""));
		// The credential key here is user, not username; a reachable database gives a reply with
		// no failMessage.
		MessageMap param = was01("driverClassName", "org.h2.Driver", "url", "jdbc:h2:mem:test", "user", "sa", "password", "sa");
		assertNull(call("/resource/testDataSourceConnection", param).getString("failMessage"));

		// An unknown driver class fails with the exception's class name in the message.
		param.putString("driverClassName", "org.none.Driver");
		assertTrue(call("/resource/testDataSourceConnection", param).getString("failMessage").contains("ClassNotFoundException"));
	}
}
