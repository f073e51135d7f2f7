/*
 * Reads and rewrites a server's enterprise.xml through JAXB so a client can view and edit its
 * transaction manager, resources and containers. Every handler resolves the server home from
 * "serverName", unmarshals the whole file into an ArgoEEModel, and then either copies parts of it
 * into the reply or changes the model and marshals it back over the same file. Each entry's
 * free-text body holds "key = value" lines: readTextContents turns it into a MessageMap and
 * makeTextContents rebuilds it from one. Any exception is logged and returned only as the
 * "failMessage" string, so a successful update returns an empty map.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.message.MessageMap;
import argo.node.agent.server.enterprise.model.ArgoEEModel;
import argo.node.agent.server.enterprise.model.Container;
import argo.node.agent.server.enterprise.model.Resource;
import argo.node.agent.server.enterprise.model.TransactionManager;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.FileBackupUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.MarshalException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnterpriseServerHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(EnterpriseServerHandler.class);
	/**
	 * Relative to the server home: getArgoeeConf appends it to build the file path, and the backup
	 * calls receive it together with the home.
	 */
	private final String ARGO_PATH = "/conf/enterprise.xml";

	/**
	 * Replies with managedType "P" plus id, type and parsed properties when the file declares a
	 * transaction manager, or only "D" when it has none.
	 */
	@RequestHandler("/applicationServer/enterprise/retrieveTransactionManagerTab")
	public MessageMap retrieveTransactionManager(MessageMap param) {
		MessageMap returnPack = new MessageMap();
		// This lookup sits outside the try, so an exception here leaves the method instead of
		// becoming a failMessage.
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();

		try {
			// A new context is built on each request, and the update handlers pass that same
			// context to both the read and the write.
			JAXBContext context = JAXBContext.newInstance(ArgoEEModel.class);
			ArgoEEModel argoEE = unmarshallArgoEEModel(context, catalinaHome);
			if (argoEE.getTransactionManager() != null) {
				TransactionManager txm = argoEE.getTransactionManager();
				returnPack.putString("managedType", "P");
				returnPack.putString("id", txm.getId());
				returnPack.putString("type", txm.getType());
				returnPack.putMessageMap("textContent", readTextContents(txm.getTextContent().trim()));
			} else {
				returnPack.putString("managedType", "D");
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			returnPack.putString("failMessage", e.getMessage());
		}
		return returnPack;
	}

	/**
	 * Replaces the transaction manager with one built from the request when managedType is "P", or
	 * removes it otherwise, then writes the file back.
	 */
	@RequestHandler("/applicationServer/enterprise/updateTransactionManagerTab")
	public MessageMap updateTransactionManager(MessageMap param) {
		MessageMap returnPack = new MessageMap();

		try {
			// get the Path of ArgoServer
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			// get the context and model with the Path.
			JAXBContext context = JAXBContext.newInstance(ArgoEEModel.class);
			ArgoEEModel argoEE = unmarshallArgoEEModel(context, catalinaHome);
			// the client decides whether to use persistence or default and the
			// server updates the model to match.
			if (param.getString("managedType").equals("P")) {
				// The existing entry is replaced by a new object rather than edited, so only id,
				// type and the rebuilt text content survive.
				TransactionManager updatedTxm = new TransactionManager();
				updatedTxm.setId(param.getString("id"));
				updatedTxm.setType(param.getString("type"));
				updatedTxm.setTextContent(makeTextContents(param.getMessageMap("content")));
				argoEE.setTransactionManager(updatedTxm);
			} else
				// any other managedType falls back to the default transaction manager.
				argoEE.setTransactionManager(null);

			// The backup helper runs once before the file is rewritten and again after the write
			// and any timestamp change.
			FileBackupUtil.createBackupFile(ARGO_PATH, "history", catalinaHome);

			marshallArgoEEModel(context, argoEE, catalinaHome);

			// Sets the rewritten file's modification time to the client's value instead of the
			// time of the write.
			if (param.containsKey("lastModified"))
				getArgoeeConf(catalinaHome).setLastModified(param.getLong("lastModified"));

			FileBackupUtil.createBackupFile(ARGO_PATH, "history", catalinaHome);
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			returnPack.putString("failMessage", e.getMessage());
		}
		return returnPack;
	}

	/**
	 * Lists every resource with its id, type, a coarse group from groupResourceConfig and its
	 * parsed properties; a file without resources yields an empty list.
	 */
	@RequestHandler("/applicationServer/enterprise/retrieveResourceTab")
	public MessageMap retrieveResourceTab(MessageMap param) {
		MessageMap returnPack = new MessageMap();
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		try {
			JAXBContext context = JAXBContext.newInstance(ArgoEEModel.class);
			ArgoEEModel argoEE = unmarshallArgoEEModel(context, catalinaHome);
			List<MessageMap> resourceMapList = new ArrayList<MessageMap>();
			if (argoEE.getResource() != null)
				for (Resource resource : argoEE.getResource()) {
					MessageMap resourceMap = new MessageMap();
					resourceMap.putString("id", resource.getId());
					resourceMap.putString("type", resource.getType());
					resourceMap.putString("resourceType", groupResourceConfig(resource.getType()));
					resourceMap.putMessageMap("textContent", readTextContents(resource.getTextContent()));
					resourceMapList.add(resourceMap);
				}

			// resourceMapList add to returnPack
			returnPack.putMessageMapList("resource", resourceMapList);
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			returnPack.putString("failMessage", e.getMessage());
		}

		return returnPack;
	}

	/**
	 * Returns the properties of the resource whose id and type both equal the request's, or a
	 * failMessage when none does.
	 */
	@RequestHandler("/applicationServer/enterprise/retrieveJmsResource")
	public MessageMap retrieveResource(MessageMap param) {
		MessageMap returnPack = new MessageMap();
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();

		try {
			JAXBContext context = JAXBContext.newInstance(ArgoEEModel.class);
			ArgoEEModel argoEE = unmarshallArgoEEModel(context, catalinaHome);

			if (argoEE.getResource() != null)
				for (Resource resource : argoEE.getResource()) {
					// With several matches the last one in file order overwrites textContent.
					if (resource.getId().equals(param.getString("id"))
							&& resource.getType().equals(param.getString("type")))
						returnPack.putMessageMap("textContent", readTextContents(resource.getTextContent()));
				}

			if (!returnPack.containsKey("textContent"))
				returnPack.putString("failMessage", "Resource ID does not match.");

		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			returnPack.putString("failMessage", e.getMessage());
		}

		return returnPack;
	}

	/**
	 * Upserts one resource: an entry with the same id is overwritten, otherwise a new entry is
	 * appended, and the file is then rewritten.
	 */
	@RequestHandler("/applicationServer/enterprise/updateResourceTab")
	public MessageMap updateResource(MessageMap param) {
		MessageMap returnPack = new MessageMap();

		try {
			// get the Path of ArgoServer
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			// get the context and model with the Path.
			JAXBContext context = JAXBContext.newInstance(ArgoEEModel.class);
			ArgoEEModel argoEE = unmarshallArgoEEModel(context, catalinaHome);

			List<Resource> resourceList = argoEE.getResource();
			boolean isMatched;

			// A file without resources gets a fresh list holding only the new entry.
			if (resourceList == null) {
				resourceList = new ArrayList<Resource>();
				Resource resource = new Resource();
				resource.setId(param.getString("id"));
				resource.setType(param.getString("type"));
				resource.setTextContent(makeTextContents(param.getMessageMap("content")));
				resourceList.add(resource);
			} else {
				isMatched = false;
				for (Resource resource : resourceList) {
					// Matching is by id alone, so the stored type can change, and every entry
					// sharing that id is overwritten with the same values.
					if (resource.getId().equals(param.getString("id"))) {
						isMatched = true;
						resource.setId(param.getString("id"));
						resource.setType(param.getString("type"));
						resource.setTextContent(makeTextContents(param.getMessageMap("content")));
					}
				}

				if (!isMatched) {
					Resource resource = new Resource();
					resource.setId(param.getString("id"));
					resource.setType(param.getString("type"));
					resource.setTextContent(makeTextContents(param.getMessageMap("content")));
					resourceList.add(resource);
				}
			}

			// Needed because the list may be new; when it came from the model this only sets the
			// same list again.
			argoEE.setResource(resourceList);

			FileBackupUtil.createBackupFile(ARGO_PATH, "history", catalinaHome);

			marshallArgoEEModel(context, argoEE, catalinaHome);

			if (param.containsKey("lastModified"))
				getArgoeeConf(catalinaHome).setLastModified(param.getLong("lastModified"));

			FileBackupUtil.createBackupFile(ARGO_PATH, "history", catalinaHome);
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			returnPack.putString("failMessage", e.getMessage());
		}
		return returnPack;
	}

	/**
	 * Deletes the resources whose ids are in "resourceIds", unless one of them is named as
	 * ResourceAdapter by a javax.jms.ConnectionFactory resource.
	 */
	@RequestHandler("/applicationServer/enterprise/deleteResourceTab")
	public MessageMap deleteResource(MessageMap param) {
		MessageMap returnPack = new MessageMap();

		try {
			// get the Path of ArgoServer
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			// get the context and model with the Path.
			JAXBContext context = JAXBContext.newInstance(ArgoEEModel.class);
			ArgoEEModel argoEE = unmarshallArgoEEModel(context, catalinaHome);

			List<Resource> resourceList = argoEE.getResource();
			List<String> deleteResourceIdList = param.getStringList("resourceIds");

			// A file without any resources also takes this branch and replies with the adapter
			// message.
			if (resourceList == null || isReferencedAdapter(deleteResourceIdList, resourceList))
				throw new Exception(
						"Unable to delete resources, because resources contain JMSConnectionFactory referenced in the ActiveMQResourceAdapter.");
			else {
				// Stepping idx back after a removal keeps the shifted element from being skipped:
				// for [A, B] with A deleted, idx goes 0 to -1 to 0 and B is checked next.
				for (int idx = 0; idx < resourceList.size(); idx++) {
					Resource resource = resourceList.get(idx);
					if (deleteResourceIdList.contains(resource.getId()))
						resourceList.remove(idx--);
				}
			}

			argoEE.setResource(resourceList);

			FileBackupUtil.createBackupFile(ARGO_PATH, "history", catalinaHome);

			marshallArgoEEModel(context, argoEE, catalinaHome);

			if (param.containsKey("lastModified"))
				getArgoeeConf(catalinaHome).setLastModified(param.getLong("lastModified"));

			FileBackupUtil.createBackupFile(ARGO_PATH, "history", catalinaHome);
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			returnPack.putString("failMessage", e.getMessage());
		}
		return returnPack;
	}

	/**
	 * Lists every container with its id, type and parsed properties; no containers gives an empty
	 * list.
	 */
	@RequestHandler("/applicationServer/enterprise/retrieveContainerTab")
	public MessageMap retrieveContainer(MessageMap param) {
		MessageMap returnPack = new MessageMap();
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();

		try {
			JAXBContext context = JAXBContext.newInstance(ArgoEEModel.class);
			ArgoEEModel argoEE = unmarshallArgoEEModel(context, catalinaHome);

			List<MessageMap> containerList = new ArrayList<MessageMap>();

			if (argoEE.getContainer() != null)
				for (Container container : argoEE.getContainer()) {
					MessageMap messageMap = new MessageMap();
					messageMap.putString("id", container.getId());
					messageMap.putString("type", container.getType());
					messageMap.putMessageMap("textContent", readTextContents(container.getTextContent()));
					containerList.add(messageMap);
				}

			returnPack.putMessageMapList("containers", containerList);
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			returnPack.putString("failMessage", e.getMessage());
		}
		return returnPack;
	}

	/**
	 * Same upsert-by-id as updateResource, but no lastModified is applied.
	 */
	@RequestHandler("/applicationServer/enterprise/updateContainerTab")
	public MessageMap updateContainer(MessageMap param) {
		MessageMap returnPack = new MessageMap();

		try {
			// get the Path of ArgoServer
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			// get the context and model with the Path.
			JAXBContext context = JAXBContext.newInstance(ArgoEEModel.class);
			ArgoEEModel argoEE = unmarshallArgoEEModel(context, catalinaHome);

			List<Container> containerList = argoEE.getContainer();
			boolean isMatched = false;

			if (containerList == null) {
				containerList = new ArrayList<Container>();
				Container container = new Container();
				container.setId(param.getString("id"));
				container.setType(param.getString("type"));
				container.setTextContent(makeTextContents(param.getMessageMap("content")));
				containerList.add(container);
			} else {
				for (Container container : containerList) {
					if (container.getId().equals(param.getString("id"))) {
						isMatched = true;
						container.setId(param.getString("id"));
						container.setType(param.getString("type"));
						container.setTextContent(makeTextContents(param.getMessageMap("content")));
					}
				}

				if (!isMatched) {
					Container container = new Container();
					container.setId(param.getString("id"));
					container.setType(param.getString("type"));
					container.setTextContent(makeTextContents(param.getMessageMap("content")));
					containerList.add(container);
				}
			}

			argoEE.setContainer(containerList);

			FileBackupUtil.createBackupFile(ARGO_PATH, "history", catalinaHome);

			marshallArgoEEModel(context, argoEE, catalinaHome);

			FileBackupUtil.createBackupFile(ARGO_PATH, "history", catalinaHome);

		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			returnPack.putString("failMessage", e.getMessage());
		}

		return returnPack;
	}

	/**
	 * Removes containers whose ids are in "containerIds", with no reference check like the one for
	 * resources.
	 */
	@RequestHandler("/applicationServer/enterprise/deleteContainerTab")
	public MessageMap deleteContainer(MessageMap param) {
		MessageMap returnPack = new MessageMap();

		try {
			// get the Path of ArgoServer
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			// get the context and model with the Path.
			JAXBContext context = JAXBContext.newInstance(ArgoEEModel.class);
			ArgoEEModel argoEE = unmarshallArgoEEModel(context, catalinaHome);

			// remove the containers whose ids were requested
			List<Container> containerList = argoEE.getContainer();
			List<String> containerIds = param.getStringList("containerIds");

			// Uses the same index step-back as deleteResource so adjacent matches are all removed.
			for (int idx = 0; idx < containerList.size(); idx++) {
				Container container = containerList.get(idx);
				if (containerIds.contains(container.getId()))
					containerList.remove(idx--);
			}

			argoEE.setContainer(containerList);

			FileBackupUtil.createBackupFile(ARGO_PATH, "history", catalinaHome);

			marshallArgoEEModel(context, argoEE, catalinaHome);

			FileBackupUtil.createBackupFile(ARGO_PATH, "history", catalinaHome);
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			returnPack.putString("failMessage", e.getMessage());
		}
		return returnPack;
	}

	private MessageMap readTextContents(String content) throws Exception {
		MessageMap returnPack = new MessageMap();
		Properties prop = new Properties();
		StringReader reader = new StringReader(content);
		prop.load(reader);

		for (String key : prop.stringPropertyNames())
			returnPack.putString(key, prop.getProperty(key));

		return returnPack;
	}

	// This method is right only if param has only 'string'
	private String makeTextContents(MessageMap param) {
		// Builds the text body, one line per non-empty string value: {a: "1", b: ""} becomes
		// "\n\t\ta = 1\n\t", and b is dropped.
		StringBuilder sb = new StringBuilder();
		List<String> keyList = param.keyList();

		for (String key : keyList) {
			String value = param.getString(key);
			if (value != null && !"".equals(value))
				sb.append("\n\t\t").append(key).append(" = ").append(value);
		}

		return sb.append("\n\t").toString();
	}

	// Maps a resource type to its group: Adapter, Factory, Queue, Topic or Other.
	private String groupResourceConfig(String type) throws Exception {
		// Returns the first group whose set holds the type exactly, else "Other":
		// "QueueConnectionFactory" gives "Factory", "javax.jms.Queue" gives "Queue".
		String adapterStr = "ActiveMQResourceAdapter";
		String factoryStr = "javax.jms.ConnectionFactory, javax.jms.QueueConnectionFactory, " + "javax.jms."
				+ "TopicConnectionFactory, QueueConnectionFactory, TopicConnectionFactory";
		String queueStr = "javax.jms.Queue, Queue, javax.jms.Destination";
		String topicStr = "javax.jms.Topic, Topic, javax.jms.Destination";
		// Removing all whitespace before splitting turns "javax.jms.ConnectionFactory,
		// javax.jms.QueueConnectionFactory" into two bare names that match stored types exactly.
		String[] adapterArr = adapterStr.replaceAll("\\s", "").split("\\,");
		String[] factoryArr = factoryStr.replaceAll("\\s", "").split("\\,");
		String[] queueArr = queueStr.replaceAll("\\s", "").split("\\,");
		String[] topicArr = topicStr.replaceAll("\\s", "").split("\\,");
		HashSet<String> adapterSet = new HashSet<String>(Arrays.asList(adapterArr));
		HashSet<String> factorySet = new HashSet<String>(Arrays.asList(factoryArr));
		HashSet<String> queueSet = new HashSet<String>(Arrays.asList(queueArr));
		HashSet<String> topicSet = new HashSet<String>(Arrays.asList(topicArr));

		// "javax.jms.Destination" is in both queueSet and topicSet, and because queue is tested
		// first it maps to "Queue".
		if (adapterSet.contains(type))
			return "Adapter";
		else if (factorySet.contains(type))
			return "Factory";
		else if (queueSet.contains(type))
			return "Queue";
		else if (topicSet.contains(type))
			return "Topic";
		else
			return "Other";
	}

	/**
	 * Overwrites the configuration file with the indented XML of the whole model; getArgoeeConf
	 * fails first if the file is missing, so this never creates it.
	 */
	private void marshallArgoEEModel(JAXBContext context, ArgoEEModel argoEE, String catalinaHome) throws Exception {
		try {
			// 1. context - get a new Marshaller instance.
			// 2. marshaller.setProperty - Property for sun implementation
			// to format output
			// 3. marshaller.marshall - marshall(argoEE, File("File/Path"))
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			// JAXB_FRAGMENT stops the marshaller writing its own XML declaration, and the JAXB
			// reference implementation's xmlHeaders property writes this declaration string in its
			// place.
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
			marshaller.setProperty("com.sun.xml.bind.xmlHeaders", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			marshaller.marshal(argoEE, getArgoeeConf(catalinaHome));
		} catch (MarshalException me) {
			throw new Exception("Fail to write ArgoEE configuration file. ", me);
		} catch (JAXBException e) {
			throw new Exception("Fail to parse ArgoEE configuration file. ", e);
		}
	}

	/**
	 * Parses the whole configuration file into one model; a missing file fails with the
	 * IOException from getArgoeeConf before any parsing.
	 */
	private ArgoEEModel unmarshallArgoEEModel(JAXBContext context, String catalinaHome) throws Exception {
		ArgoEEModel result = null;
		try {
			// Firstly, need to declare a unmarshaller.
			Unmarshaller unmarshaller = context.createUnmarshaller();
			// And then, unmarshal(File/Path) and typeCasting by ArgoEEModel
			result = (ArgoEEModel) unmarshaller.unmarshal(getArgoeeConf(catalinaHome));
		} catch (UnmarshalException ume) {
			throw new Exception("Fail to read ArgoEE configuration file. ", ume);
		} catch (JAXBException e) {
			throw new Exception("Fail to parse ArgoEE configuration file. ", e);
		}

		return result;
	}

	/**
	 * Joins the server home and ARGO_PATH, and throws when the file does not exist rather than
	 * returning a File for a missing path.
	 */
	private File getArgoeeConf(String catalinaHome) throws Exception {
		String path = catalinaHome + ARGO_PATH;
		File file = new File(path);
		if (!file.exists())
			throw new IOException("ArgoEE Configuration does not exist. check your enterprise.xml ");
		return file;
	}

	/*
	 * Check whether the key to delete is referenced in the rest of connection
	 * factories.
	 */
	private boolean isReferencedAdapter(List<String> deleteResourceIdList, List<Resource> resourceList)
			throws Exception {
		// Collects the ResourceAdapter value of each resource typed exactly
		// "javax.jms.ConnectionFactory"; other factory types are not read, so they never block a
		// delete.
		boolean referenced = false;
		MessageMap contentsMap;
		HashSet<String> refId = new HashSet<String>();
		// get the 'ResourceAdapter' key from connection factories' textContents
		for (Resource resource : resourceList) {
			if ("javax.jms.ConnectionFactory".equals(resource.getType())) {
				contentsMap = readTextContents(resource.getTextContent());
				refId.add(contentsMap.getString("ResourceAdapter"));
			}
		}
		// compare refId with the key from user that attempt to delete.
		for (String deleteId : deleteResourceIdList) {
			// True as soon as any requested id equals a collected adapter id, e.g. deleting "amq"
			// while a factory has ResourceAdapter = amq.
			if (refId.contains(deleteId)) {
				referenced = true;
				break;
			}
		}

		return referenced;
	}
}
