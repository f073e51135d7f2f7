/*
 * Checks the enterprise jobs that read and rewrite ee01's conf/enterprise.xml: its transaction
 * manager, resources and containers. Before each test the file is overwritten from the template in
 * stubs/lena-home, with @LENA_HOME@ replaced by the test home; after the test, the earlier content
 * is restored. Each expected file is stub with a single string replace of the changed block.
 * Rewritten blocks use tab indentation, while untouched ones keep their four spaces.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.HOME;
import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.TestHome.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import argo.agent.common.message.MessageMap;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The transaction manager, resource and container tabs of ee01's conf/enterprise.xml. Each test starts from the
 * stand-in's file and puts back the one it found. A rewrite keeps everything it did not touch (the Deployments among
 * them) as it was, so each file is checked whole: the stand-in's file, less its leading comment, with just the change.
 */
public class EnterpriseServerHandlerTest {

	private static final File XML = new File(HOME, "servers/ee01/conf/enterprise.xml");
	/**
	 * The handler keeps backups here; the transaction manager test counts the entries.
	 */
	private static final File HISTORY = new File(HOME, "servers/ee01/history/conf/enterprise.xml");
	private static final String EE = "/applicationServer/enterprise/";
	/**
	 * The file as it was before the test; putBack writes it back.
	 */
	private String found;
	/** The stand-in's file as the handler writes it back untouched. */
	private String stub;

	@Before
	public void standInFile() throws Exception {
		found = Files.readString(XML.toPath());
		// A relative path, resolved against the working directory, so the tests must run from the
		// project root.
		String text = Files.readString(new File("stubs/lena-home/servers/ee01/conf/enterprise.xml").toPath());
		Files.writeString(XML.toPath(), text.replace("@LENA_HOME@", HOME.getPath()));
		// (?s) lets .*? span lines; only the first <!-- --> block and the whitespace after it are
		// cut.
		stub = read().replaceFirst("(?s)<!--.*?-->\\s*", "");
	}

	@After
	public void putBack() throws Exception {
		Files.writeString(XML.toPath(), found);
	}

	private static String read() throws Exception {
		// Trimmed so that trailing newlines do not affect the comparisons.
		return Files.readString(XML.toPath()).trim();
	}

	private static MessageMap ee01(String... keyValues) {
		MessageMap param = map(keyValues);
		param.putString("serverName", "ee01");
		return param;
	}

	/**
	 * managedType P with id and type picks the element. The content pairs become its body as name
	 * = value lines.
	 */
	private static MessageMap update(String id, String type, String... content) {
		MessageMap param = ee01("managedType", "P", "id", id, "type", type);
		param.putMessageMap("content", map(content));
		return param;
	}

	@Test
	public void transactionManagerIsReadReplacedAndDropped() throws Exception {
		assertEquals("{managedType=P, id=txm, type=TransactionManager, textContent={defaultTransactionTimeout=10 minutes}}",
				call(EE + "retrieveTransactionManagerTab", ee01()).toString());
		int backups = HISTORY.exists() ? HISTORY.list().length : 0;
		// The pair with an empty value is left out, so the written body has just two lines.
		MessageMap param = update("txm", "TransactionManager", "defaultTransactionTimeout", "5 minutes", "txRecovery", "true", "empty", "");
		// The written file takes this modification time, as checked just below.
		param.putLong("lastModified", 1700000000000L);
		assertEquals("{}", call(EE + "updateTransactionManagerTab", param).toString());
		assertEquals(stub.replace("\n        defaultTransactionTimeout = 10 minutes\n    <",
				"\n\t\tdefaultTransactionTimeout = 5 minutes\n\t\ttxRecovery = true\n\t<"), read());
		assertEquals(1700000000000L, XML.lastModified()); // the Manager's time
		assertEquals(backups + 2, HISTORY.list().length); // the file before and after

		// managedType D removes the whole TransactionManager element along with the whitespace
		// after it.
		assertEquals("{}", call(EE + "updateTransactionManagerTab", ee01("managedType", "D")).toString());
		assertEquals(stub.replaceFirst("(?s)<TransactionManager.*?</TransactionManager>\\s*", ""), read());
		assertEquals("{managedType=D}", call(EE + "retrieveTransactionManagerTab", ee01()).toString());
	}

	@Test
	public void resourcesAreListedUpdatedAndDeleted() throws Exception {
		List<String> resources = new ArrayList<String>();
		for (MessageMap r : call(EE + "retrieveResourceTab", ee01()).getMessageMapList("resource")) {
			resources.add(r.getString("id") + " " + r.getString("resourceType") + " " + r.getMessageMap("textContent"));
		}
		// resourceType comes back in short form: Adapter, Factory or Queue.
		assertEquals("[amq Adapter {ServerUrl=tcp://127.0.0.1:61616, BrokerXmlConfig=broker:(tcp://127.0.0.1:61616)}, "
				+ "jms/cf Factory {ResourceAdapter=amq}, jms/queue Queue {destination=orders}]", resources.toString());
		assertEquals("{textContent={ResourceAdapter=amq}}",
				call(EE + "retrieveJmsResource", ee01("id", "jms/cf", "type", "javax.jms.ConnectionFactory")).toString());
		// The right id with the wrong type is treated as no match.
		assertEquals("Resource ID does not match.",
				call(EE + "retrieveJmsResource", ee01("id", "jms/cf", "type", "javax.jms.Queue")).getString("failMessage"));

		assertEquals("{}", call(EE + "updateResourceTab", update("jms/queue", "javax.jms.Queue", "destination", "orders2")).toString());
		// A new id is written right after the last Resource, with a four-space opening tag and a
		// tab-indented body.
		assertEquals("{}", call(EE + "updateResourceTab", update("jms/topic", "javax.jms.Topic", "destination", "news")).toString());
		String updated = stub.replace("\n        destination = orders\n    </Resource>\n", "\n\t\tdestination = orders2\n\t</Resource>\n"
				+ "    <Resource id=\"jms/topic\" type=\"javax.jms.Topic\">\n\t\tdestination = news\n\t</Resource>\n");
		assertEquals(updated, read());

		// the connection factory jms/cf still names amq as its ResourceAdapter: nothing is deleted
		MessageMap delete = ee01();
		delete.putStringList("resourceIds", Arrays.asList("jms/queue", "amq"));
		assertEquals("Unable to delete resources, because resources contain JMSConnectionFactory referenced in the ActiveMQResourceAdapter.",
				call(EE + "deleteResourceTab", delete).getString("failMessage"));
		assertEquals(updated, read());
		// Unknown ids such as nosuch are skipped. jms/topic was added by this test, so only the
		// removal of jms/queue shows against stub.
		delete.putStringList("resourceIds", Arrays.asList("jms/queue", "jms/topic", "nosuch"));
		assertEquals("{}", call(EE + "deleteResourceTab", delete).toString());
		assertEquals(stub.replaceFirst("(?s)<Resource id=\"jms/queue\".*?</Resource>\\s*", ""), read());
	}

	@Test
	public void containersAreListedUpdatedAndDeleted() throws Exception {
		assertEquals("{containers=[{id=stateless, type=STATELESS, textContent={MaxSize=10}}]}",
				call(EE + "retrieveContainerTab", ee01()).toString());
		assertEquals("{}", call(EE + "updateContainerTab", update("stateless", "STATELESS", "MaxSize", "20")).toString());
		// A new container is written right after the existing one.
		assertEquals("{}", call(EE + "updateContainerTab", update("stateful", "STATEFUL", "Capacity", "500", "TimeOut", "20")).toString());
		assertEquals(stub.replace("\n        MaxSize = 10\n    </Container>\n", "\n\t\tMaxSize = 20\n\t</Container>\n"
				+ "    <Container id=\"stateful\" type=\"STATEFUL\">\n\t\tCapacity = 500\n\t\tTimeOut = 20\n\t</Container>\n"), read());

		MessageMap delete = ee01();
		// The unknown id nosuch is skipped without error.
		delete.putStringList("containerIds", Arrays.asList("stateless", "nosuch"));
		assertEquals("{}", call(EE + "deleteContainerTab", delete).toString());
		assertEquals("{containers=[{id=stateful, type=STATEFUL, textContent={Capacity=500, TimeOut=20}}]}",
				call(EE + "retrieveContainerTab", ee01()).toString());
		// Deployments stays the last child after the deletions.
		assertTrue(read().contains("<Deployments file=\"" + HOME + "/apps/ejb1.jar\"/>\n</enterprise>"));
	}

	@Test
	public void aMissingOrBrokenFileIsReported() throws Exception {
		// Unclosed XML makes the read fail with a failMessage rather than an exception.
		Files.writeString(XML.toPath(), "<enterprise><Resource id=\"a\">");
		assertEquals("Fail to read ArgoEE configuration file. ", call(EE + "retrieveResourceTab", ee01()).getString("failMessage"));
		assertTrue(XML.delete());
		// A missing file is reported, and the update does not create it.
		assertEquals("ArgoEE Configuration does not exist. check your enterprise.xml ",
				call(EE + "updateContainerTab", update("c", "STATELESS")).getString("failMessage"));
		assertFalse(XML.exists());
	}
}
