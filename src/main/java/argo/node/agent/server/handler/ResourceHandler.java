/*
 * Serves agent requests that read and edit JNDI resource definitions of a Tomcat-style
 * installation: Resource elements in conf/context.xml, under GlobalNamingResources in
 * conf/server.xml, or in an application descriptor under conf/Catalina/localhost, ResourceLink
 * elements in context descriptors, and the CLASSPATH lines of bin/setenv. Each handler finds the
 * server's home directory from the serverName parameter and parses the target file with XmlUtil.
 * It locates elements by XPath, binding names as variables through ArgoXPathVariableResolver, and
 * for writes places XmlUtil.writeXmlDocument between two FileBackupUtil.createBackupFile calls. A
 * location parameter chooses the file, and both also adds or removes a matching ResourceLink in
 * context.xml. A Resource with an XaDataSource attribute is paired with a companion XA Resource
 * whose type comes from getXADataSourceName. Most handlers catch any Exception, log it and return
 * a failMessage entry instead of throwing.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.env.Environment;
import argo.agent.common.executor.CommandExecutor;
import argo.agent.common.message.MessageMap;
import argo.common.util.FileUtil;
import argo.node.agent.server.resolver.ArgoXPathVariableResolver;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.FileBackupUtil;
import argo.node.agent.server.util.XmlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tomcat resource 설정 파일 작업
 */
public class ResourceHandler {
	/**
	 * SLF4J logger that every handler uses to record the exception before turning it into a
	 * failMessage entry.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceHandler.class);
	
	/**
	 * GlobalResources와 ResourceLink를 조회한다.
	 * @param param MessageMap Handler에 전달할 파라미터를 담아놓고 Agent에 전송한다.
	 * @return MessageMap Handler에서 처리한 결과를 담아서 Console에게 되돌려준다.
	 */
	@RequestHandler("/resource/retrieveResourceLink")
	public MessageMap retrieveResourceLink(MessageMap param) {
		// Everything read goes into this one map: the global Resource's attributes first, then the
		// ResourceLink's, each under its own attribute name, so a key both elements carry, such as
		// name, is put twice.
		MessageMap returnPack = new MessageMap();
	
		try
		{
			// The server registered under serverName supplies the installation root; every path
			// below is built from it.
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			String global = param.getString("global");
			String applicationName = param.getString("applicationName");
			String name = param.getString("name");
			// configBaseName is the per-host descriptor directory, so an application named shop
			// maps to conf/Catalina/localhost/shop.xml.
			String configBaseName = catalinaHome + "/conf/Catalina/localhost";
			String serverXmlPath = catalinaHome + "/conf/server.xml";
			Document document = XmlUtil.createDocument(serverXmlPath);
			// The global and name values are bound as XPath variables instead of being pasted into
			// the expression text, so quotes in a name cannot change the query; this one resolver
			// serves both compiled expressions below.
			ArgoXPathVariableResolver variableResolver = new ArgoXPathVariableResolver();
			variableResolver.addVariable(new QName("global"), global);
			variableResolver.addVariable(new QName("name"), name);
			XPath xpath = XPathFactory.newInstance().newXPath();
			xpath.setXPathVariableResolver(variableResolver);
			XPathExpression xPathExpression = xpath.compile("//Server/GlobalNamingResources/Resource[@name=$global]");
			// evaluate with NODE returns the first matching Resource or null; with no match the
			// getAttributes call on the next line throws, and the catch below turns that into a
			// failMessage.
			Element element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
			NamedNodeMap resourceAttributes = element.getAttributes();
			for (int inx = 0; inx < resourceAttributes.getLength(); inx++) {
				Node attribute = resourceAttributes.item(inx);
				returnPack.putString(attribute.getNodeName(), attribute.getNodeValue());
			}

			// 해당 애플리케이션의 <ResourceLink> 설정을 조회한다.
			String contextDescriptorPath = configBaseName + "/" + applicationName + ".xml";
			// The same xpath object and resolver are reused for the application descriptor, so
			// $name is the request's name parameter.
			document = XmlUtil.createDocument(contextDescriptorPath);
			xPathExpression = xpath.compile("//Context/ResourceLink[@name=$name]");
			element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
			resourceAttributes = element.getAttributes();
			for (int inx = 0; inx < resourceAttributes.getLength(); inx++) {
				Node attribute = resourceAttributes.item(inx);
				returnPack.putString(attribute.getNodeName(), attribute.getNodeValue());
			}

			// 글로벌 리소스를 SelectBox를 위한 데이터를 만든다.
			NodeList resourceList = (NodeList)xpath.evaluate("//Server/GlobalNamingResources/Resource", XmlUtil.createDocument(serverXmlPath), XPathConstants.NODESET);
			List<MessageMap> resourceListForSelectBox = new ArrayList<MessageMap>();
			MessageMap mm = null;
			// Each Resource adds one map holding only its name attribute, and a Resource with no
			// name attribute adds nothing. Example: Resources named jdbc/a and jdbc/b give
			// [{name=jdbc/a}, {name=jdbc/b}].
			for (int inx = 0; inx < resourceList.getLength(); inx++) {
				resourceAttributes = resourceList.item(inx).getAttributes();

				for (int jnx = 0; jnx < resourceAttributes.getLength(); jnx++) {
					Node attribute = resourceAttributes.item(jnx);
					if ("name".equals(attribute.getNodeName())) {
						mm = new MessageMap();
						mm.putString(attribute.getNodeName(), attribute.getNodeValue());
						resourceListForSelectBox.add(mm);
					}
				}
			}

			// The select-box list is stored under globalList next to the flattened attributes of
			// the two elements.
			returnPack.putMessageMapList("globalList", resourceListForSelectBox);
		} catch(Exception e) {
			// Any failure, such as a missing file or a missing element, keeps whatever was already
			// put in returnPack and adds failMessage; the caller gets no exception.
			LOGGER.error("Failed to execute handler.", e);
			returnPack.putString("failMessage", "Fail to get the attribute values of <ResourceLink> element.");
		}

		return returnPack;
	} 

	/**
	 * ResourceLink를 생성한다.
	 * @param param MessageMap Handler에 전달할 파라미터를 담아놓고 Agent에 전송한다.
	 * @return MessageMap Handler에서 처리한 결과를 담아서 Console에게 되돌려준다.
	 */
	@RequestHandler("/resource/createResourceLink")
	public MessageMap createResourceLink(MessageMap param) {
		// On success returnPack stays empty; only a failure adds the failMessage key.
		MessageMap returnPack = new MessageMap();

		try {
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			String applicationName = param.getString("applicationName");
			// filePath stays relative to the home directory because FileBackupUtil receives
			// catalinaHome separately, while contextDescriptorPath is the absolute path used for
			// parsing and writing.
			String filePath = "/conf/Catalina/localhost/" + applicationName + ".xml";
			String contextDescriptorPath = catalinaHome + filePath;
			Document document = XmlUtil.createDocument(contextDescriptorPath);
			XPath xpath = XPathFactory.newInstance().newXPath();

			// ResourceLink를 추가한다.
			List<MessageMap> resourceList = param.getMessageMapList("resourceList");
			// Each list entry yields one new ResourceLink with exactly name, type and global
			// copied from it, and other keys in the entry are ignored. An empty list still backs
			// up and rewrites the file with no change.
			Element element = null;
			for (int inx = 0; inx < resourceList.size(); inx++) {
				MessageMap resourceLinkInfo = resourceList.get(inx);
				MessageMap resourceLinkMap = new MessageMap();
				resourceLinkMap.putString("name", resourceLinkInfo.getString("name"));
				resourceLinkMap.putString("type", resourceLinkInfo.getString("type"));
				resourceLinkMap.putString("global", resourceLinkInfo.getString("global"));
				// //Context is evaluated again on every pass but always selects the first Context
				// element in document order, so all new links go under that element.
				element = (Element) xpath.evaluate("//Context", document, XPathConstants.NODE);
				XmlUtil.addNode(document, element, "ResourceLink", resourceLinkMap);
			}

			// The backup call runs once before writeXmlDocument and once after it with the same
			// arguments, so the history step sees the file both before and after the change; the
			// write has to stay between the two.
			FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
			XmlUtil.writeXmlDocument(document, contextDescriptorPath);
			FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
		} catch(Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			returnPack.putString("failMessage", "Fail to create <ResourceLink> element.");
		}

		return returnPack;
	}
	
	/**
	 * ResourceLink를 수정한다.
	 * @param param MessageMap Handler에 전달할 파라미터를 담아놓고 Agent에 전송한다.
	 * @return MessageMap Handler에서 처리한 결과를 담아서 Console에게 되돌려준다.
	 * @throws Exception Exception
	 */
	@RequestHandler("/resource/updateResourceLink")
	public MessageMap updateResourceLink(MessageMap param) throws Exception {
		// Like the other write handlers, returnPack carries only failMessage, and an empty map
		// means success.
		MessageMap returnPack = new MessageMap();

		try {
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			String applicationName = param.getString("applicationName");
			String filePath = "/conf/Catalina/localhost/" + applicationName + ".xml";
			String contextDescriptorPath = catalinaHome + filePath;
			Document document = XmlUtil.createDocument(contextDescriptorPath);

			// ResourceLink를 수정한다.
			String name = "";
			List<MessageMap> resourceList = param.getMessageMapList("resourceList");
			Element element = null;
			// All entries are applied to the in-memory document before anything is written, so an
			// exception on any entry leaves the file as it was.
			for (int inx = 0; inx < resourceList.size(); inx++) {
				MessageMap resourceLinkInfo = resourceList.get(inx);
				name = resourceLinkInfo.getString("name");
				// A new resolver and XPath are built per entry so that $name is bound only to this
				// entry's name.
				ArgoXPathVariableResolver variableResolver = new ArgoXPathVariableResolver();
				variableResolver.addVariable(new QName("name"), name);
				XPath xpath = XPathFactory.newInstance().newXPath();
				xpath.setXPathVariableResolver(variableResolver);
				XPathExpression xPathExpression = xpath.compile("//Context/ResourceLink[@name=$name]");
				// The name put here is the same value used for the lookup, so the element keeps
				// its name and only type and global take values from the entry.
				MessageMap resourceLinkMap = new MessageMap();
				resourceLinkMap.putString("name", name);
				resourceLinkMap.putString("type", resourceLinkInfo.getString("type"));
				resourceLinkMap.putString("global", resourceLinkInfo.getString("global"));
				element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
				XmlUtil.updateAttribute(element, "name", resourceLinkMap);
				XmlUtil.updateAttribute(element, "type", resourceLinkMap);
				XmlUtil.updateAttribute(element, "global", resourceLinkMap);
			}

			// As in createResourceLink, the edited document is written once, between the two
			// backup calls, after the loop has finished.
			FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
			XmlUtil.writeXmlDocument(document, contextDescriptorPath);
			FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
		} catch(Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			returnPack.putString("failMessage", "Fail to edit the attribute values of <ResourceLink> element.");
		}

		return returnPack;
	}

	/**
	 * ResourceLink를 삭제한다.
	 * @param param MessageMap Handler에 전달할 파라미터를 담아놓고 Agent에 전송한다.
	 * @return MessageMap Handler에서 처리한 결과를 담아서 Console에게 되돌려준다.
	 */
	@RequestHandler("/resource/deleteResourceLink")
	public MessageMap deleteResourceLink(MessageMap param) {
		MessageMap returnPack = new MessageMap();

		try {
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			String applicationName = param.getString("applicationName");
			String filePath = "/conf/Catalina/localhost/" + applicationName + ".xml";
			String contextDescriptorPath = catalinaHome + filePath;
			// nameList holds plain names; each one selects the ResourceLink under Context whose
			// name attribute equals it.
			List<String> nameList = param.getStringList("nameList");
			Document document = XmlUtil.createDocument(contextDescriptorPath);

			Element element = null;
			// Links are removed from the in-memory document one at a time, and the file is written
			// once after the loop, so an exception inside the loop leaves the file unchanged.
			for (int inx = 0; inx < nameList.size(); inx++) { 
				ArgoXPathVariableResolver variableResolver = new ArgoXPathVariableResolver();
				variableResolver.addVariable(new QName("name"), nameList.get(inx));
				XPath xpath = XPathFactory.newInstance().newXPath();
				xpath.setXPathVariableResolver(variableResolver);
				XPathExpression xPathExpression = xpath.compile("//Context/ResourceLink[@name=$name]");
				element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
				XmlUtil.deleteNode(element);
			}

			FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
			XmlUtil.writeXmlDocument(document, contextDescriptorPath);
			FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
		} catch(Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			returnPack.putString("failMessage", "Fail to delete <ResourceLink> element.");
		}

		return returnPack;
	} 

	/**
	 * server.xml의 GlobalNamingResources 하위 Resource를 조회한다.
	 * @param param MessageMap Handler에 전달할 파라미터를 담아놓고 Agent에 전송한다.
	 * @return MessageMap Handler에서 처리한 결과를 담아서 Console에게 되돌려준다.
	 */
	@RequestHandler("/resource/retrieveGlobalResourceForSelectBox")
	public MessageMap retrieveGlobalResourceForSelectBox(MessageMap param) {
		// Unlike globalList in retrieveResourceLink, each entry keeps every attribute of its
		// Resource and is keyed resource_<index> in document order, so the third Resource is
		// stored as resource_2.
		MessageMap result = new MessageMap();
		try {
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			String serverXmlPath = catalinaHome + "/conf/server.xml";
			Document document = XmlUtil.createDocument(serverXmlPath);
			XPath xpath = XPathFactory.newInstance().newXPath();
			MessageMap value = null;
			NodeList resourceList = (NodeList)xpath.evaluate("//Server/GlobalNamingResources/Resource", document, XPathConstants.NODESET);
			NamedNodeMap resourceAttributes;
			for (int inx = 0; inx < resourceList.getLength(); inx++) {
				value = new MessageMap();
				resourceAttributes = resourceList.item(inx).getAttributes();
				for (int jnx = 0; jnx < resourceAttributes.getLength(); jnx++) {
					Node attribute = resourceAttributes.item(jnx);
					value.putString(attribute.getNodeName(), attribute.getNodeValue());
				}

				// With no global Resources the result map is empty, which the caller cannot tell
				// apart from success with nothing to list.
				result.putMessageMap("resource_" + inx, value);
			}
		} catch(Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to retrieve the attribute values of <Resource> element in the <GlobalNamingResources> element.");
		}

		return result;
	}

	/**
	 * <Resource> element를 추가한다.
	 * @param param MessageMap Handler에 전달할 파라미터를 담아놓고 Agent에 전송한다.
	 * @return MessageMap Handler에서 처리한 결과를 담아서 Console에게 되돌려준다.
	 */
	@RequestHandler("/resource/createResource")
	public MessageMap createResource(MessageMap param) {
		MessageMap result = new MessageMap();

		try {
			// location picks the file: context goes to conf/context.xml, server or both to
			// conf/server.xml, and any other value, null included, to the application descriptor
			// named by applicationName.
			String location = param.getString("location");
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			String xmlPath = null;
			String filePath = null;
			if("context".equals(location)) {
				xmlPath = catalinaHome + "/conf/context.xml";
				filePath = "/conf/context.xml";
			} else if("server".equals(location) || "both".equals(location)) {
				xmlPath = catalinaHome + "/conf/server.xml";
				filePath = "/conf/server.xml";
			} else {
				String configBaseName = catalinaHome + "/conf/Catalina/localhost";
				xmlPath = configBaseName + "/" + param.getString("applicationName") + ".xml";
				filePath = "/conf/Catalina/localhost/" + param.getString("applicationName") + ".xml";
			}
			Document document = XmlUtil.createDocument(xmlPath);
			XPath xpath = XPathFactory.newInstance().newXPath();

			// <Resource>를 추가한다.
			Element element = null;
			// The parent follows the same mapping: the Context element for context.xml and the
			// descriptor, GlobalNamingResources for server.xml.
			if("context".equals(location)) {
				element = (Element) xpath.evaluate("//Context", document, XPathConstants.NODE);
			} else if("server".equals(location) || "both".equals(location)) {
				element = (Element) xpath.evaluate("//Server/GlobalNamingResources", document, XPathConstants.NODE);
			} else {
				element = (Element) xpath.evaluate("//Context", document, XPathConstants.NODE);
			}

			// Every request key except the three routing keys becomes an attribute of the new
			// Resource, so the caller controls the attribute set. Example: {serverName, location,
			// name=jdbc/app, url=u} yields a Resource with name=jdbc/app and url=u.
			MessageMap attributes = new MessageMap();
			for (String key : param.keyList()) {
				if(!key.equals("applicationName") && !key.equals("location") && !key.equals("serverName")) {
					attributes.putString(key, param.getString(key));
				}
			}

			// The XA companion is created whenever the XaDataSource key is present, whatever its
			// value. It is named from the request name plus _XA (jdbc/app gives jdbc/app_XA),
			// copies the connection and encryption settings, takes its type from the driver class,
			// and is added before the main Resource.
			if(attributes.containsKey("XaDataSource")) {
				MessageMap newAttributes = new MessageMap();
				newAttributes.putString("name", param.getString("name") + "_XA");
				newAttributes.putString("url", param.getString("url"));
				newAttributes.putString("username", param.getString("username"));
				newAttributes.putString("password", param.getString("password"));
				newAttributes.putString("passwordEncrypted", param.getString("passwordEncrypted"));
				newAttributes.putString("securityPropertiesEncrypted", param.getString("securityPropertiesEncrypted"));
				newAttributes.putString("type", getXADataSourceName(param.getString("driverClassName")));
				newAttributes.putString("factory", "argo.server.jdbc.pool.naming.ConvertableXADataSourceFactory");
				XmlUtil.addNode(document, element, "Resource", newAttributes);
			}

			// The main Resource is added after any companion, and then the file is written between
			// the two backup calls.
			XmlUtil.addNode(document, element, "Resource", attributes);
			FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
			XmlUtil.writeXmlDocument(document, xmlPath);
			FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);

			// both 인 경우 context.xml에 ResourceLink도 추가한다.
			if("both".equals(location)) {
				xmlPath = catalinaHome + "/conf/context.xml";
				filePath = "/conf/context.xml";
				document = XmlUtil.createDocument(xmlPath);
				// The xpath object from above is reused; //Context needs no variables, so no
				// resolver is involved.
				element = (Element) xpath.evaluate("//Context", document, XPathConstants.NODE);
				MessageMap attr = new MessageMap();
				attr.putString("name", attributes.getString("name"));
				attr.putString("global", attributes.getString("name"));
				attr.putString("type", "javax.sql.DataSource");
				XmlUtil.addNode(document, element, "ResourceLink", attr);
				FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
				XmlUtil.writeXmlDocument(document, xmlPath);
				FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
			}

			// The result echoes name, type and location from the request so the caller can show
			// the new entry without reading it back.
			result.putString("name", param.getString("name"));
			result.putString("type", param.getString("type"));
			result.putString("location", location);
		} catch(Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to create <Resource> element.");
		}

		return result;
	}

	/**
	 * <Resource> element를 추가하고 수정된 파일의 lastModified 값을 지정한다.
	 * @param param MessageMap Handler에 전달할 파라미터를 담아놓고 Agent에 전송한다.
	 * @return MessageMap Handler에서 처리한 결과를 담아서 Console에게 되돌려준다.
	 */
	@RequestHandler("/resource/createResourceWithLastModified")
	public MessageMap createResourceWithLastModified(MessageMap param) {
		// Follows the same steps as createResource, with one addition: each written file is given
		// the caller's lastModified value as its modification time.
		MessageMap result = new MessageMap();

		try {
			String location = param.getString("location");
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			String xmlPath = null;
			String filePath = null;
			if("context".equals(location)) {
				xmlPath = catalinaHome + "/conf/context.xml";
				filePath = "/conf/context.xml";
			} else if("server".equals(location) || "both".equals(location)) {
				xmlPath = catalinaHome + "/conf/server.xml";
				filePath = "/conf/server.xml";
			} else {
				String configBaseName = catalinaHome + "/conf/Catalina/localhost";
				xmlPath = configBaseName + "/" + param.getString("applicationName") + ".xml";
				filePath = "/conf/Catalina/localhost/" + param.getString("applicationName") + ".xml";
			}
			Document document = XmlUtil.createDocument(xmlPath);
			XPath xpath = XPathFactory.newInstance().newXPath();

			// <Resource>를 추가한다.
			Element element = null;
			if("context".equals(location)) {
				element = (Element) xpath.evaluate("//Context", document, XPathConstants.NODE);
			} else if("server".equals(location) || "both".equals(location)) {
				element = (Element) xpath.evaluate("//Server/GlobalNamingResources", document, XPathConstants.NODE);
			} else {
				element = (Element) xpath.evaluate("//Context", document, XPathConstants.NODE);
			}

			MessageMap attributes = new MessageMap();
			for (String key : param.keyList()) {
				// lastModified is excluded together with the routing keys so that it is not
				// written as an attribute of the Resource.
				if(!key.equals("applicationName") && !key.equals("location") && !key.equals("serverName") && !key.equals("lastModified")) {
					attributes.putString(key, param.getString(key));
				}
			}

			if(attributes.containsKey("XaDataSource")) {
				MessageMap newAttributes = new MessageMap();
				newAttributes.putString("name", param.getString("name") + "_XA");
				newAttributes.putString("url", param.getString("url"));
				newAttributes.putString("username", param.getString("username"));
				newAttributes.putString("password", param.getString("password"));
				newAttributes.putString("passwordEncrypted", param.getString("passwordEncrypted"));
				newAttributes.putString("securityPropertiesEncrypted", param.getString("securityPropertiesEncrypted"));
				newAttributes.putString("type", getXADataSourceName(param.getString("driverClassName")));
				newAttributes.putString("factory", "argo.server.jdbc.pool.naming.ConvertableXADataSourceFactory");
				XmlUtil.addNode(document, element, "Resource", newAttributes);
			}

			XmlUtil.addNode(document, element, "Resource", attributes);
			FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
			XmlUtil.writeXmlDocument(document, xmlPath);
			// The timestamp is set right after the write and before the second backup call, so the
			// file on disk carries the caller's lastModified instead of the write time.
			new File(xmlPath).setLastModified(param.getLong("lastModified"));
			FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);

			// both 인 경우 context.xml에 ResourceLink도 추가한다.
			if("both".equals(location)) {
				xmlPath = catalinaHome + "/conf/context.xml";
				filePath = "/conf/context.xml";
				document = XmlUtil.createDocument(xmlPath);
				element = (Element) xpath.evaluate("//Context", document, XPathConstants.NODE);
				MessageMap attr = new MessageMap();
				attr.putString("name", attributes.getString("name"));
				attr.putString("global", attributes.getString("name"));
				attr.putString("type", "javax.sql.DataSource");
				XmlUtil.addNode(document, element, "ResourceLink", attr);
				FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
				XmlUtil.writeXmlDocument(document, xmlPath);
				// In the both case context.xml gets the same timestamp as server.xml.
				new File(xmlPath).setLastModified(param.getLong("lastModified"));
				FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
			}

			result.putString("name", param.getString("name"));
			result.putString("type", param.getString("type"));
			result.putString("location", location);
		} catch(Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to create <Resource> element.");
		}

		return result;
	}

	/**
	 * 존재하는 파일들의 lastModified 값을 현재 시각으로 갱신한다.
	 * @param param MessageMap Handler에 전달할 파라미터를 담아놓고 Agent에 전송한다.
	 * @return MessageMap Handler에서 처리한 결과를 담아서 Console에게 되돌려준다.
	 * @throws Exception Exception
	 */
	@RequestHandler("/resource/touchFiles")
	public MessageMap touchFiles(MessageMap param) throws Exception {
		// filePaths are taken relative to the server home; this handler has no try block, so any
		// exception goes to the caller.
		List<String> filePaths = param.getStringList("filePaths");
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		List<String> touchedFiles = new ArrayList<String>();

		for(String filePath : filePaths) {
			// A slash is inserted only when the path lacks one, so conf/server.xml and
			// /conf/server.xml both resolve to <home>/conf/server.xml.
			File file = new File(catalinaHome + (filePath.startsWith("/") ? "" : "/") + filePath);
			// Paths that do not exist are skipped without error and left out of touchedFilePaths;
			// an existing path is listed whatever setLastModified returns.
			if(file.exists()) {
				file.setLastModified(System.currentTimeMillis());
				touchedFiles.add(filePath);
			}
		}

		MessageMap result = new MessageMap();
		result.putStringList("touchedFilePaths", touchedFiles);

		return result;
	}

	/**
	 * <Resource> element를 수정한다.
	 * @param param MessageMap Handler에 전달할 파라미터를 담아놓고 Agent에 전송한다.
	 * @return MessageMap Handler에서 처리한 결과를 담아서 Console에게 되돌려준다.
	 * @throws Exception Exception
	 */
	@RequestHandler("/resource/updateResource")
	public MessageMap updateResource(MessageMap param) throws Exception {
		MessageMap result = new MessageMap();

		try {
			// The file mapping is the same as in createResource: context, server or both, and any
			// other value for the application descriptor.
			String location = param.getString("location");
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			String xmlPath = null;
			String filePath = null;
			if("context".equals(location)) {
				xmlPath = catalinaHome + "/conf/context.xml";
				filePath = "/conf/context.xml";
			} else if("server".equals(location) || "both".equals(location)) {
				xmlPath = catalinaHome + "/conf/server.xml";
				filePath = "/conf/server.xml";
			} else {
				String configBaseName = catalinaHome + "/conf/Catalina/localhost";
				xmlPath = configBaseName + "/" + param.getString("applicationName") + ".xml";
				filePath = "/conf/Catalina/localhost/" + param.getString("applicationName") + ".xml";
			}
			// name is bound once here; the same resolver later also receives innerName for the XA
			// companion lookup.
			String name = param.getString("name");
			Document document = XmlUtil.createDocument(xmlPath);
			ArgoXPathVariableResolver variableResolver = new ArgoXPathVariableResolver();
			variableResolver.addVariable(new QName("name"), name);
			XPath xpath = XPathFactory.newInstance().newXPath();
			xpath.setXPathVariableResolver(variableResolver);
			XPathExpression xPathExpression = null;

			// <Resource>를 수정한다.
			Element element = null;
			if("context".equals(location)) {
				xPathExpression = xpath.compile("//Context/Resource[@name=$name]");
			} else if("server".equals(location) || "both".equals(location)) {
				xPathExpression = xpath.compile("//Server/GlobalNamingResources/Resource[@name=$name]");
			} else {
				xPathExpression = xpath.compile("//Context/Resource[@name=$name]");
			}

			// The Resource is found by its current name. Each of the 31 attribute names below is
			// passed to XmlUtil.updateAttribute with the whole request map, and attributes outside
			// this list are not handled by this method.
			element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
			XmlUtil.updateAttribute(element, "name", param);
			XmlUtil.updateAttribute(element, "type", param);
			XmlUtil.updateAttribute(element, "auth", param);
			XmlUtil.updateAttribute(element, "driverClassName", param);
			XmlUtil.updateAttribute(element, "url", param);
			XmlUtil.updateAttribute(element, "username", param);
			XmlUtil.updateAttribute(element, "password", param);
			XmlUtil.updateAttribute(element, "maxActive", param);
			XmlUtil.updateAttribute(element, "initialSize", param);
			XmlUtil.updateAttribute(element, "validationQuery", param);
			XmlUtil.updateAttribute(element, "validationInterval", param);
			XmlUtil.updateAttribute(element, "minIdle", param);
			XmlUtil.updateAttribute(element, "maxIdle", param);
			XmlUtil.updateAttribute(element, "timeBetweenEvictionRunsMillis", param);
			XmlUtil.updateAttribute(element, "removeAbandoned", param);
			XmlUtil.updateAttribute(element, "removeAbandonedTimeout", param);
			XmlUtil.updateAttribute(element, "logAbandoned", param);
			XmlUtil.updateAttribute(element, "abandonWhenPercentageFull", param);
			XmlUtil.updateAttribute(element, "defaultAutoCommit", param);
			XmlUtil.updateAttribute(element, "maxWait", param);
			XmlUtil.updateAttribute(element, "testOnBorrow", param);
			XmlUtil.updateAttribute(element, "testOnReturn", param);
			XmlUtil.updateAttribute(element, "testWhileIdle", param);
			XmlUtil.updateAttribute(element, "logValidationErrors", param);
			XmlUtil.updateAttribute(element, "description", param);
			XmlUtil.updateAttribute(element, "passwordEncrypted", param);
			XmlUtil.updateAttribute(element, "securityPropertiesEncrypted", param);
			XmlUtil.updateAttribute(element, "JtaManaged", param);
			XmlUtil.updateAttribute(element, "XaDataSource", param);
			XmlUtil.updateAttribute(element, "minEvictableIdleTimeMillis", param);
			XmlUtil.updateAttribute(element, "jdbcInterceptors", param);

			// Under DOM, getAttribute returns the empty string for an absent attribute, so this
			// branch means that after the update above the Resource names no XA companion; a
			// leftover companion named name_XA, such as jdbc/app_XA, is then removed if one
			// exists.
			if(element.getAttribute("XaDataSource") == null || "".equals(element.getAttribute("XaDataSource"))) {
				variableResolver.addVariable(new QName("innerName"), name + "_XA");
				// context and application look under Context; every other location value looks
				// under GlobalNamingResources.
				if("context".equals(location) || "application".equals(location)) {
					xPathExpression = xpath.compile("//Context/Resource[@name=$innerName]");
				} else {
					xPathExpression = xpath.compile("//Server/GlobalNamingResources/Resource[@name=$innerName]");
				}

				Element innerElement = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
				if(innerElement != null) {
					XmlUtil.deleteNode(innerElement);
				}

			} else {
				// Otherwise the companion is looked up by the XaDataSource attribute value itself,
				// not by name_XA.
				variableResolver.addVariable(new QName("innerName"), element.getAttribute("XaDataSource"));
				if("context".equals(location) || "application".equals(location)) {
					xPathExpression = xpath.compile("//Context/Resource[@name=$innerName]");
				} else {
					xPathExpression = xpath.compile("//Server/GlobalNamingResources/Resource[@name=$innerName]");
				}
				Element innerElement = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
				// A missing companion is created under the same parent as the main Resource and
				// named by the XaDataSource value; an existing one has its connection, encryption
				// and type attributes refreshed from the request.
				if(innerElement == null) {
					MessageMap messageMap = new MessageMap();
					messageMap.putString("name", element.getAttribute("XaDataSource"));
					messageMap.putString("url", param.getString("url"));
					messageMap.putString("username", param.getString("username"));
					messageMap.putString("password", param.getString("password"));
					messageMap.putString("passwordEncrypted", param.getString("passwordEncrypted"));
					messageMap.putString("securityPropertiesEncrypted", param.getString("securityPropertiesEncrypted"));
					messageMap.putString("type", getXADataSourceName(param.getString("driverClassName")));
					messageMap.putString("factory", "argo.server.jdbc.pool.naming.ConvertableXADataSourceFactory");
					XmlUtil.addNode(document, (Element) element.getParentNode(), "Resource", messageMap);
				} else {
					XmlUtil.updateAttribute(innerElement, "url", param);
					XmlUtil.updateAttribute(innerElement, "username", param);
					XmlUtil.updateAttribute(innerElement, "password", param);
					XmlUtil.updateAttribute(innerElement, "passwordEncrypted", param);
					XmlUtil.updateAttribute(innerElement, "securityPropertiesEncrypted", param);
					// This overload sets type from the derived XA class name rather than from a
					// key of the request map.
					XmlUtil.updateAttribute(innerElement, "type", getXADataSourceName(param.getString("driverClassName")));
				}
			}

			FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
			XmlUtil.writeXmlDocument(document, xmlPath);
			// lastModified is optional here: when the key is absent the file keeps the time of the
			// write.
			if(param.containsKey("lastModified")) {
				new File(xmlPath).setLastModified(param.getLong("lastModified"));
			}
			FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
			// location is echoed from the request exactly as sent, even when an unlisted value
			// sent the edit to the application descriptor.
			result.putString("name", param.getString("name"));
			result.putString("type", param.getString("type"));
			result.putString("location", param.getString("location"));
		} catch(Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to edit the attribute values of <Resource> element.");
		}

		return result;
	}

	/**
	 * Maps a JDBC driver class name to the XA DataSource class used as the companion Resource's
	 * type, by exact string comparison in order; an unlisted or null driver name yields the empty
	 * string, which is then written as the type.
	 */
	private String getXADataSourceName(String driverClassName) {
		if("org.hsqldb.jdbc.JDBCDriver".equals(driverClassName)) {
			return "org.hsqldb.jdbc.pool.JDBCXADataSource";
		} else if("com.mysql.jdbc.Driver".equals(driverClassName)) {
			return "com.mysql.jdbc.jdbc2.optional.MysqlXADataSource";
		} else if("org.mariadb.jdbc.Driver".equals(driverClassName)) {
			return "org.mariadb.jdbc.MySQLDataSource";
		} else if("oracle.jdbc.OracleDriver".equals(driverClassName)) {
			return "oracle.jdbc.xa.client.OracleXADataSource";
		} else if("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(driverClassName)) {
			return "com.microsoft.sqlserver.jdbc.SQLServerXADataSource";
		} else if("org.postgresql.Driver".equals(driverClassName)) {
			return "org.postgresql.xa.PGXADataSource";
		} else if("cubrid.jdbc.driver.CUBRIDDriver".equals(driverClassName)) {
			return "cubrid.jdbc.driver.CUBRIDXADataSource";
		} else if("com.ibm.db2.jcc.DB2Driver".equals(driverClassName)) {
			return "com.ibm.db2.jcc.DB2XADataSource";
		} else if("com.sybase.jdbc2.jdbc.SybDriver".equals(driverClassName)) {
			return "com.sybase.jdbc2.jdbc.SybXADataSource";
		} else if("com.edb.Driver".equals(driverClassName)) {
			return "com.edb.xa.PGXADataSource";
		} else if("com.tmax.tibero.jdbc.TbDriver".equals(driverClassName)) {
			return "com.tmax.tibero.jdbc.ext.TbXADataSource";
		} 
		return "";
	}

	/**
	 * <Resource>를 삭제한다.
	 * @param param MessageMap Handler에 전달할 파라미터를 담아놓고 Agent에 전송한다.
	 * @return MessageMap Handler에서 처리한 결과를 담아서 Console에게 되돌려준다.
	 */
	@RequestHandler("/resource/deleteResource")
	public MessageMap deleteResource(MessageMap param) {
		MessageMap result = new MessageMap();

		try {
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			String configBaseName = catalinaHome + "/conf/Catalina/localhost";
			String xmlPath = "";
			String filePath = "";
			Document document = null;
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element element = null;
			// Each entry carries its own name and location, so one request can delete from several
			// files; each entry parses and writes its file separately, so entries done before a
			// failing one stay written.
			List<MessageMap> nameList = param.getMessageMapList("nameList");
			for (MessageMap nameInfo : nameList) {
				String location = nameInfo.getString("location");
				ArgoXPathVariableResolver variableResolver = new ArgoXPathVariableResolver();
				variableResolver.addVariable(new QName("name"), nameInfo.getString("name"));
				// The one XPath object is shared, so a new resolver is set for each entry before
				// its expressions are compiled.
				xpath.setXPathVariableResolver(variableResolver);
				XPathExpression xPathExpression = null;

				if("context".equals(location)) {
					xmlPath = catalinaHome + "/conf/context.xml";
					filePath = "/conf/context.xml";
					document = XmlUtil.createDocument(xmlPath);
					xPathExpression = xpath.compile("//Context/Resource[@name=$name]");
				} else if("server".equals(location) || "both".equals(location)) {
					xmlPath = catalinaHome + "/conf/server.xml";
					filePath = "/conf/server.xml";
					document = XmlUtil.createDocument(xmlPath);
					xPathExpression = xpath.compile("//Server/GlobalNamingResources/Resource[@name=$name]");
				} else {
					xmlPath = configBaseName + "/" + param.getString("applicationName") + ".xml";
					filePath = "/conf/Catalina/localhost/" + param.getString("applicationName") + ".xml";
					document = XmlUtil.createDocument(xmlPath);
					xPathExpression = xpath.compile("//Context/Resource[@name=$name]");
				}

				// deleteNode runs before the XaDataSource check, and the same element object is
				// still read after it.
				element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
				XmlUtil.deleteNode(element);
				// When the deleted Resource had a non-empty XaDataSource, the companion named from
				// the entry name plus _XA, e.g. jdbc/app_XA, is removed from the same document
				// before it is written.
				if(element.getAttribute("XaDataSource") != null && !"".equals(element.getAttribute("XaDataSource"))) {
					variableResolver.addVariable(new QName("innerName"), nameInfo.getString("name") + "_XA");
					if("context".equals(location) || "application".equals(location)) {
						xPathExpression = xpath.compile("//Context/Resource[@name=$innerName]");
					} else {
						xPathExpression = xpath.compile("//Server/GlobalNamingResources/Resource[@name=$innerName]");
					}
					Element innerElement = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
					XmlUtil.deleteNode(innerElement);
				}
				FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
				XmlUtil.writeXmlDocument(document, xmlPath);
				if(param.containsKey("lastModified")) {
					new File(xmlPath).setLastModified(param.getLong("lastModified"));
				}
				FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);

				// both인 경우 context.xml에서 <ResourceLink>를 제거한다.
				if("both".equals(location)) {
					xmlPath = catalinaHome + "/conf/context.xml";
					filePath = "/conf/context.xml";
					document = XmlUtil.createDocument(xmlPath);
					xPathExpression = xpath.compile("//Context/ResourceLink[@name=$name]");
					element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
					XmlUtil.deleteNode(element);
					FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
					XmlUtil.writeXmlDocument(document, xmlPath);
					if(param.containsKey("lastModified")) {
						new File(xmlPath).setLastModified(param.getLong("lastModified"));
					}
					FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
				}
			}
		} catch(Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to delete <Resource> element.");
		}

		return result;
	}

	/**
	 * 애플리케이션의 모든 <Resource>를 삭제한다.
	 * @param param MessageMap Handler에 전달할 파라미터를 담아놓고 Agent에 전송한다.
	 * @return MessageMap Handler에서 처리한 결과를 담아서 Console에게 되돌려준다.
	 */
	@RequestHandler("/resource/deleteAllResourceInApplication")
	public MessageMap deleteAllResourceInApplication(MessageMap param) {
		MessageMap result = new MessageMap();

		try {
			// Only the application descriptor named by applicationName is touched; server.xml and
			// context.xml are never read here.
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			String configBaseName = catalinaHome + "/conf/Catalina/localhost";
			String xmlPath = "";
			String filePath = "";
			Document document = null;
			XPath xpath = XPathFactory.newInstance().newXPath();
			xmlPath = configBaseName + "/" + param.getString("applicationName") + ".xml";
			filePath = "/conf/Catalina/localhost/" + param.getString("applicationName") + ".xml";
			document = XmlUtil.createDocument(xmlPath);
			// Every Resource directly under a Context is deleted, while ResourceLink and other
			// children stay; the file is written once after all deletions.
			XPathExpression xPathExpression = xpath.compile("//Context/Resource");
			NodeList nodeList = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
			Element node = null;
			for(int i = 0; i < nodeList.getLength(); i++) {
				node = (Element) nodeList.item(i);
				XmlUtil.deleteNode(node);
			}
			FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
			XmlUtil.writeXmlDocument(document, xmlPath);
			if(param.containsKey("lastModified")) {
				new File(xmlPath).setLastModified(param.getLong("lastModified"));
			}
			FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
		} catch(Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to delete <Resource> element.");
		}

		return result;
	}

	/**
	 * <Resource>를 조회한다.
	 * @param param MessageMap Handler에 전달할 파라미터를 담아놓고 Agent에 전송한다.
	 * @return MessageMap Handler에서 처리한 결과를 담아서 Console에게 되돌려준다.
	 */
	@RequestHandler("/resource/retrieveResource")
	public MessageMap retrieveResource(MessageMap param) {
		MessageMap result = new MessageMap();

		try {
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			String location = param.getString("location");
			String name = param.getString("name");
			String xmlPath = null;
			// Unlike the write handlers, only the exact value application selects the descriptor;
			// for any other unlisted location xmlPath stays null when it is handed to the parser.
			if("context".equals(location)) {
				xmlPath = catalinaHome + "/conf/context.xml";
			} else if("server".equals(location) || "both".equals(location)) {
				xmlPath = catalinaHome + "/conf/server.xml";
			} else if("application".equals(location)) {
				String configBaseName = catalinaHome + "/conf/Catalina/localhost";
				xmlPath = configBaseName + "/" + param.getString("applicationName") + ".xml";
			}
			Document document = XmlUtil.createDocument(xmlPath);
			ArgoXPathVariableResolver variableResolver = new ArgoXPathVariableResolver();
			variableResolver.addVariable(new QName("name"), name);
			XPath xpath = XPathFactory.newInstance().newXPath();
			xpath.setXPathVariableResolver(variableResolver);

			// <Resrouce> element를 조회한다.
			XPathExpression xPathExpression = null;
			Element element = null;
			if("context".equals(location)) {
				xPathExpression = xpath.compile("//Context/Resource[@name=$name]");
			} else if("server".equals(location) || "both".equals(location)) {
				xPathExpression = xpath.compile("//Server/GlobalNamingResources/Resource[@name=$name]");
			} else {
				xPathExpression = xpath.compile("//Context/Resource[@name=$name]");
			}

			element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);

			// The Resource's attributes are flattened into result under their own names, e.g.
			// name, url and XaDataSource.
			NamedNodeMap resourceAttributes = element.getAttributes();
			for (int inx = 0; inx < resourceAttributes.getLength(); inx++) {
				Node attribute = resourceAttributes.item(inx);
				result.putString(attribute.getNodeName(), attribute.getNodeValue());
			}

			// A Resource carrying XaDataSource has its companion found by that attribute's value,
			// and the companion's attributes are put into the same map, so the caller sees one
			// merged set of settings.
			if(result.containsKey("XaDataSource")) {
				variableResolver.addVariable(new QName("innerName"), result.getString("XaDataSource"));
				if("context".equals(location) || "application".equals(location)) {
					xPathExpression = xpath.compile("//Context/Resource[@name=$innerName]");
				} else {
					xPathExpression = xpath.compile("//Server/GlobalNamingResources/Resource[@name=$innerName]");
				}
				Element innerElement = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
				resourceAttributes = innerElement.getAttributes();
				for (int inx = 0; inx < resourceAttributes.getLength(); inx++) {
					Node attribute = resourceAttributes.item(inx);
					// The empty branch skips name, type and factory so that the main Resource's
					// identity is kept; every other companion attribute is copied.
					if("name".equals(attribute.getNodeName())
					|| "type".equals(attribute.getNodeName())
					|| "factory".equals(attribute.getNodeName())
					) {
					} else {
						result.putString(attribute.getNodeName(), attribute.getNodeValue());
					}
				}
			}
		} catch(Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to get the attribute values of <Resource> element.");
		}

		return result;
	} 

	/**
	 * <Resource> 목록을 조회한다.
	 * @param param MessageMap Handler에 전달할 파라미터를 담아놓고 Agent에 전송한다.
	 * @return MessageMap Handler에서 처리한 결과를 담아서 Console에게 되돌려준다.
	 */
	@RequestHandler("/resource/retrieveResourceList")
	public MessageMap retrieveResourceList(MessageMap param) {
		MessageMap result = new MessageMap();

		try {
			String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			String xmlPath = "";
			XPath xpath = XPathFactory.newInstance().newXPath();

			// Without applicationName the listing covers the server-wide files, context.xml first
			// and then server.xml; with it, only the application descriptor is read.
			if(!param.containsKey("applicationName")) {
				xmlPath = catalinaHome + "/conf/context.xml";
				Document document = XmlUtil.createDocument(xmlPath);
				// count runs across both loops so keys never collide: two Resources in context.xml
				// and three global ones give resource_0 and resource_1 for context, then
				// resource_2 to resource_4 for server.
				int count = 0;
				NodeList resourceList = (NodeList)xpath.evaluate("//Context/Resource", document, XPathConstants.NODESET);

				for (int inx = 0; inx < resourceList.getLength(); inx++) {
					MessageMap value = new MessageMap();
					NamedNodeMap resourceAttributes = resourceList.item(inx).getAttributes();

					for (int jnx = 0; jnx < resourceAttributes.getLength(); jnx++) {
						Node attribute = resourceAttributes.item(jnx);
						value.putString(attribute.getNodeName(), attribute.getNodeValue());
					}
					value.putString("location", "context");
					result.putMessageMap("resource_" + count, value);
					count++;
				}
				
				xmlPath = catalinaHome + "/conf/server.xml";
				document = XmlUtil.createDocument(xmlPath);
				// context.xml is parsed again so that each global Resource can be checked for a
				// matching ResourceLink.
				String contextXmlPath = catalinaHome + "/conf/context.xml";
				Document contextXmlDocument = XmlUtil.createDocument(contextXmlPath);

				resourceList = (NodeList)xpath.evaluate("//Server/GlobalNamingResources/Resource", document, XPathConstants.NODESET);
				
				for (int inx = 0; inx < resourceList.getLength(); inx++) {
					MessageMap value = new MessageMap();
					NamedNodeMap resourceAttributes = resourceList.item(inx).getAttributes();

					String matchingNodeName = "";
					for (int jnx = 0; jnx < resourceAttributes.getLength(); jnx++) {
						Node attribute = resourceAttributes.item(jnx);
						value.putString(attribute.getNodeName(), attribute.getNodeValue());
						if("name".equals(attribute.getNodeName())) {
							matchingNodeName = attribute.getNodeValue();
						}
					}

					// context.xml에 같은 이름의 <ResourceLink>가 있으면 both로 표시한다.
					ArgoXPathVariableResolver variableResolver = new ArgoXPathVariableResolver();
					// A new resolver is bound for each global Resource because the XPath object is
					// shared across iterations; a Resource with no name attribute is matched using
					// the empty string.
					variableResolver.addVariable(new QName("matchingNodeName"), matchingNodeName);
					xpath.setXPathVariableResolver(variableResolver);
					XPathExpression xPathExpression = xpath.compile("//Context/ResourceLink[@name=$matchingNodeName]");
					Element element = (Element) xPathExpression.evaluate(contextXmlDocument, XPathConstants.NODE);
					if(element != null && (matchingNodeName.equals(element.getAttribute("name")))) {
						value.putString("location", "both");
					} else {
						// Without a matching ResourceLink the global Resource is reported as
						// server-only.
						value.putString("location", "server");
					}
					result.putMessageMap("resource_" + count, value);
					count++;
				}
			} else {
				String configBaseName = catalinaHome + "/conf/Catalina/localhost";
				xmlPath = configBaseName + "/" + param.getString("applicationName") + ".xml";

				Document document = XmlUtil.createDocument(xmlPath);
				int count = 0;

				NodeList resourceList = (NodeList)xpath.evaluate("//Context/Resource", document, XPathConstants.NODESET);

				for (int inx = 0; inx < resourceList.getLength(); inx++) {
					MessageMap value = new MessageMap();
					NamedNodeMap resourceAttributes = resourceList.item(inx).getAttributes();

					for (int jnx = 0; jnx < resourceAttributes.getLength(); jnx++) {
						Node attribute = resourceAttributes.item(jnx);
						value.putString(attribute.getNodeName(), attribute.getNodeValue());
					}
					// Every Resource in the application descriptor is tagged application, the
					// location value the other handlers expect for that file.
					value.putString("location", "application");
					result.putMessageMap("resource_" + count, value);
					count++;
				}
			}
		} catch(Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to get the attribute values of <Resource> element.");
			// Only this handler also returns the raw exception message under errorMessage.
			result.putString("errorMessage", e.getMessage());
		}

		return result;
	} 
	
	/**
	 * dbconntest 스크립트로 datasource 연결을 테스트한다.
	 * @param param MessageMap Handler에 전달할 파라미터를 담아놓고 Agent에 전송한다.
	 * @return MessageMap Handler에서 처리한 결과를 담아서 Console에게 되돌려준다.
	 */
	@RequestHandler("/resource/testDataSourceConnection")
	public MessageMap testDataSourceConnection(MessageMap param) {
		MessageMap result = new MessageMap();

		// The credentials come from the user key, not username as in the Resource handlers; there
		// is no try block, so an exception from the lookup or the executor reaches the caller.
		String driverClassName = param.getString("driverClassName");
		String url = param.getString("url");
		String user = param.getString("user");
		String password = param.getString("password");
		int exitValue = 0;

		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		CommandExecutor commandExecutor = new CommandExecutor(catalinaHome + File.separator + "bin");
		// The dbconntest script in the server's bin directory receives driver class, URL, user and
		// password as its four arguments, in that order.
		exitValue = commandExecutor.execute("/dbconntest", new String[]{driverClassName, url, user, password}, null, true);
	
		// The test counts as failed when the script exits non-zero or writes any error output;
		// failMessage then holds that error text, which is empty when only the exit code signalled
		// failure.
		if(exitValue != 0 || commandExecutor.getErr().toString().length() > 0) {
			LOGGER.error(commandExecutor.getErr().toString());
			result.putString("failMessage", commandExecutor.getErr().toString());
		}

		return result;
	}
	/**
	 * setenv 파일의 CLASSPATH 에 업로드된 파일을 추가하고, 이전 파일이 있으면 제거한다.
	 * @param param MessageMap Handler에 전달할 파라미터를 담아놓고 Agent에 전송한다.
	 * @return MessageMap Handler에서 처리한 결과를 담아서 Console에게 되돌려준다.
	 */
	@RequestHandler("/resource/updateSetEnvClasspath")
	public MessageMap updateSetEnvClasspath(MessageMap param) {
		
		// The shell script form is assumed unless the agent runs on Windows, where the batch file
		// is edited instead.
		String fileExtension = ".sh";
		if(Environment.isWindows()) {
			fileExtension = ".bat";
		}

        MessageMap returnPack = new MessageMap();
        String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
        String setEnvPath = "/bin/setenv" + fileExtension;
        File setEnvFile = new File(catalinaHome + setEnvPath);
        File setEnvTmpFile = new File(catalinaHome + setEnvPath + ".tmp");
        StringBuffer setEnvContent = new StringBuffer();

        BufferedReader br = null, br2 = null;
        PrintWriter out = null;

		String uploadFileName = param.getString("uploadFileName");
		String oldFileName = param.getString("oldFileName");
		
		// The name is checked before any file is read; a rejected name returns at once with
		// failMessage and leaves setenv unchanged.
		if(!isClasspathFileName(uploadFileName)) {
			returnPack.putString("failMessage", "Unable to edit the contents of the file setenv.sh. : invalid file name " + uploadFileName);
			return returnPack;
		}

		// Removal is on only when an old name is given and differs from the upload, e.g.
		// ojdbc7.jar replaced by ojdbc8.jar; re-uploading the same name keeps its line.
		boolean removeOldFileName = false;
		if(!"".equals(oldFileName) && !uploadFileName.equals(oldFileName)) {
			removeOldFileName = true;
		}

        try {
        	// A first pass only checks whether the uploaded name is already present; the file is
        	// read again below if it must be rewritten.
        	boolean	classpathExists = false;
        	
        	 // 기존의 DataSource class path 가 있는지 확인
            br = new BufferedReader(new FileReader(setEnvFile));
            String line = br.readLine();
            while(line != null) {
            	//리눅스 파일에는 CLASSPATH= 문자열로 시작, 윈도우 파일에는 set "CLASSPATH= 문자열로 시작
            	if((line.startsWith("CLASSPATH=") || line.startsWith("set \"CLASSPATH=")) && line.contains(uploadFileName)) {
            		classpathExists = true;
            	}
            	line = br.readLine();
            }
        	FileUtil.close(br);

            //파일 Jar 정보가 없는 경우
        	if(!classpathExists) {
        	    setEnvContent = new StringBuffer();
            	//CLASSPATH를 setenv 파일에 등록한다.
                try {
                    br2 = new BufferedReader(new FileReader(setEnvFile));
                    line = br2.readLine();
                    while (line != null) {
                    	// A line is dropped only when removal is on, the line is a CLASSPATH line
                    	// and it contains the old name; every other line is copied with a \n
                    	// ending on every platform.
                    	if(!(removeOldFileName && (line.startsWith("CLASSPATH=") || line.startsWith("set \"CLASSPATH=")) && line.contains(oldFileName))) {
                            setEnvContent.append(line).append("\n");
                    	}
                    	// The new entry goes directly after its marker line: the shell form after
                    	// ## Business System CLASSPATH and the batch form after rem ## Business
                    	// System CLASSPATH. With no marker nothing is added, but the old entry is
                    	// still dropped.
                    	if(line.startsWith("## Business System CLASSPATH")) {
                        	// Example: an upload named ojdbc8.jar adds
                        	// CLASSPATH="${CLASSPATH}:${CATALINA_HOME}/lib/datasource/ojdbc8.jar".
                        	setEnvContent.append("CLASSPATH=\"${CLASSPATH}:${CATALINA_HOME}/lib/datasource/" +  uploadFileName + "\"").append("\n");
                    	} else if (line.startsWith("rem ## Business System CLASSPATH")) {
                        	setEnvContent.append("set \"CLASSPATH=%CLASSPATH%;%CATALINA_HOME%\\lib\\datasource\\" + uploadFileName + "\"").append("\n");
                        } 
                        line = br2.readLine();
                    }
                } catch (Exception e) {
                    // The exception is passed on to the outer catch after the finally block has
                    // closed br2.
                    throw e;
                } finally {
                    FileUtil.close(br2);
                }
                // The new content is first written in full to a .tmp file next to setenv, so the
                // original stays intact until the swap below.
                out = new PrintWriter(setEnvTmpFile);
                out.write(setEnvContent.toString());
                FileUtil.close(out);
                
                // The history copy is taken before the original is deleted, and again once the new
                // file is in place.
                FileBackupUtil.createBackupFile(setEnvPath, "history", catalinaHome);
                // The original is deleted first so that renameTo has a free target, since
                // File.renameTo onto an existing file fails on some platforms.
                setEnvFile.delete();
                setEnvTmpFile.renameTo(setEnvFile);
                // setExecutable(true, false) grants execute permission to all users, not only the
                // owner, so the replaced script can still be run.
                setEnvFile.setExecutable(true, false);
                if(param.containsKey("lastModified")) {
                	setEnvFile.setLastModified(param.getLong("lastModified"));
                }

                FileBackupUtil.createBackupFile(setEnvPath, "history", catalinaHome);
            }
        } catch (Exception e) {
    		LOGGER.error("Failed to execute handler.", e);
            // A read or write failure returns failMessage with the exception text instead of
            // throwing.
            returnPack.putString("failMessage", "Unable to edit the contents of the file setenv.sh. : " + e.getMessage());
            return returnPack;
        } finally {
            // The readers and writer are closed again here as a final guard for every exit path;
            // by this point they may already be closed.
            FileUtil.close(br);
            FileUtil.close(br2);
            FileUtil.close(out);
        }
        return returnPack;
	}

	/**
	 * Rejects any name containing a control character or one of ", $, `, % or \, since each of
	 * these could end the double-quoted value or be expanded by the shell or batch interpreter
	 * once the name is written into a CLASSPATH line. An empty name passes.
	 */
	private static boolean isClasspathFileName(String fileName) {
		for (int i = 0; i < fileName.length(); i++) {
			char c = fileName.charAt(i);
			if (Character.isISOControl(c) || c == '"' || c == '$' || c == '`' || c == '%' || c == '\\') {
				return false;
			}
		}
		return true;
	}
}
