/*
 * Agent-side request handlers that list, inspect, deploy, undeploy, start, stop and reload web and
 * enterprise applications of one managed server, picked per request by the "serverName" key. When
 * a JMX connector to the running server is available, the handlers query and invoke the Catalina
 * Host, Deployer and WebModule MBeans and an openejb deployer MBean. Otherwise they read and edit
 * the server's conf files directly: context descriptors under conf/Catalina/localhost, server.xml
 * and conf/enterprise.xml. Handlers report problems mostly as a "failMessage" key in the returned
 * map, and each one that opens a connector closes it in a finally block. The check handlers build
 * on the list handlers' output, and both deploy paths share the descriptor writers and the
 * serviced helpers.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.message.MessageMap;
import argo.agent.common.util.SystemUtil;
import argo.node.agent.server.jmx.JMXConnection;
import argo.node.agent.server.resolver.ArgoXPathVariableResolver;
import argo.node.agent.server.status.ProcessStatusManager;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.FileBackupUtil;
import argo.node.agent.server.util.FileUtil;
import argo.node.agent.server.util.JarUtil;
import argo.node.agent.server.util.XmlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.XMLUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds no per-request state besides locals. Each handler resolves the server, opens its own
 * connector and parses its own documents, so concurrent requests share only the static logger and
 * the files on disk.
 */
public class ApplicationHandler {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ApplicationHandler.class);
    
    /**
     * Reported as the stateName of applications read from files, and as "serverStatus" in deploy
     * replies, whenever the handler works without a live server.
     */
    private static final String SERVER_STOPPED_STATUS = "SERVER_STOPPED";
    
    /**
     * Collects the attribute maps of the first <Context>, its <ResourceLink> and <Resource>
     * children from conf/Catalina/localhost/<applicationName>.xml, and of each
     * GlobalNamingResources <Resource> in server.xml. Because returnPack is filled step by step, a
     * failure part-way (for example a missing server.xml) returns the entries read so far together
     * with "failMessage".
     */
    @RequestHandler("/application/retrieveContextDescriptor")
    public MessageMap retrieveContextDescriptor(MessageMap param) {
        MessageMap returnPack = new MessageMap();
        try {
            // The registered server's path is used as the installation root, and both config files
            // are resolved beneath it.
            String catalinaHome = ArgoServerUtil.getArgoServer(param.getString(
                    "serverName")).getPath();
            String configBaseName = catalinaHome + "/conf/Catalina/localhost";
            String contextDescriptorPath = configBaseName + "/" + param.getString("applicationName") + ".xml";
            Document document = XmlUtil.createDocument(contextDescriptorPath);
            XPath xpath = XPathFactory.newInstance().newXPath();
            
            // NODE evaluation yields the first Context in document order, or null. With no Context
            // element the next line throws a NullPointerException, which the outer catch turns
            // into the failure message.
            Element element = (Element) xpath.evaluate("//Context", document,
                    XPathConstants.NODE);
            
            // A Context without attributes adds no "context" key, so callers must not assume it is
            // present.
            if (element.hasAttributes()) {
                MessageMap value = new MessageMap();
                NamedNodeMap elementAttributes = element.getAttributes();
                for (int inx = 0; inx < elementAttributes.getLength(); inx++) {
                    Node attribute = elementAttributes.item(inx);
                    value.putString(attribute.getNodeName(), attribute.getNodeValue());
                }
                returnPack.putMessageMap("context", value);
            }
            
            // Each ResourceLink goes under a key built from its position, so two links arrive as
            // "resourceLink_0" and "resourceLink_1". Each inner map is keyed by attribute name,
            // which makes the DOM's attribute order irrelevant.
            NodeList resourceLinkList = (NodeList) xpath.evaluate("//Context/ResourceLink",
                    document, XPathConstants.NODESET);
            for (int inx = 0; inx < resourceLinkList.getLength(); inx++) {
                MessageMap value = new MessageMap();
                NamedNodeMap resourceLinkAttributes = resourceLinkList.item(inx).getAttributes();
                for (int jnx = 0; jnx < resourceLinkAttributes.getLength(); jnx++) {
                    Node attribute = resourceLinkAttributes.item(jnx);
                    value.putString(attribute.getNodeName(), attribute.getNodeValue());
                }
                returnPack.putMessageMap("resourceLink_" + inx, value);
            }
            
            // The same position-based keys are used for app-level resources: "resource_0",
            // "resource_1" and so on.
            NodeList appResourceList = (NodeList) xpath.evaluate("//Context/Resource",
                    document, XPathConstants.NODESET);
            for (int inx = 0; inx < appResourceList.getLength(); inx++) {
                MessageMap value = new MessageMap();
                NamedNodeMap resourceAttributes = appResourceList.item(inx).getAttributes();
                for (int jnx = 0; jnx < resourceAttributes.getLength(); jnx++) {
                    Node attribute = resourceAttributes.item(jnx);
                    value.putString(attribute.getNodeName(), attribute.getNodeValue());
                }
                returnPack.putMessageMap("resource_" + inx, value);
            }

            // server.xml
            String serverXmlPath = catalinaHome + "/conf/server.xml";
            // The XPath object is reused for the second document. Only the document variable is
            // replaced.
            document = XmlUtil.createDocument(serverXmlPath);
            // Global resources are keyed "globalResource_<n>", so they stay apart from the
            // context's own "resource_<n>" entries in the same flat map.
            NodeList resourceList = (NodeList) xpath.evaluate("//Server/GlobalNamingResources/Resource",
                    document, XPathConstants.NODESET);
            for (int inx = 0; inx < resourceList.getLength(); inx++) {
                MessageMap value = new MessageMap();
                NamedNodeMap resourceAttributes = resourceList.item(inx).getAttributes();
                for (int jnx = 0; jnx < resourceAttributes.getLength(); jnx++) {
                    Node attribute = resourceAttributes.item(jnx);
                    value.putString(attribute.getNodeName(), attribute.getNodeValue());
                }
                returnPack.putMessageMap("globalResource_" + inx, value);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to execute handler.", e);
            returnPack.putString("failMessage", "Fail to read the attribute values of <Context>, <Resource>, <ResourceLink> elements.");
        }
        return returnPack;
    }
    
    /**
     * Returns the text of WEB-INF/web.xml for one application. The request's "docBase" is used
     * only when no connector is obtained. With a live server it is replaced by the WebModule
     * MBean's originalDocBase, or by its docBase when that is empty.
     */
    @RequestHandler("/application/retrieveDeploymentDescriptor")
    public MessageMap retrieveDeploymentDescriptor(MessageMap param) {
        MessageMap result = new MessageMap();

        JMXConnector conn = null;
        try {
            String id = ArgoServerUtil.getArgoServer(param
                    .getString("serverName")).getId();
            // A null connector is not an error here: the method falls through to read web.xml from
            // the request's docBase.
            conn = getJMXConnector(id);

            String docBase = param.getString("docBase");
            String originalDocBase = null;
            if (conn != null) {
                MBeanServerConnection mbsc = conn.getMBeanServerConnection();

                String applicationName = param.getString("applicationName");
                // The root application is named "ROOT" by callers, but its MBean name has nothing
                // after "//localhost/". Mapping it to "" lets the prefix below match the root
                // module.
                if ("ROOT".equals(applicationName)) {
                    applicationName = "";
                }
                // The prefix ends in ",J2EEApplication=" so a name like "shop" builds
                // "...name=//localhost/shop,J2EEApplication=", which cannot match
                // "//localhost/shopping". This relies on toString keeping the key order written
                // here.
                String applicationObjectNamePrefix = "Catalina:j2eeType=WebModule,name=//localhost/" + applicationName + ",J2EEApplication=";
            
                ObjectName applicationOName = null;
                boolean found = false;
                // The Host MBean's "children" attribute lists the container names under the host.
                // The first name with the prefix wins and the loop stops.
                for (ObjectName objectName :
                     (ObjectName[]) mbsc.getAttribute(new ObjectName("Catalina:type=Host,host=localhost"), "children")) {
                    if (objectName.toString().startsWith(applicationObjectNamePrefix)) {
                        applicationOName = objectName;
                        found = true;
                        break;
                    }
                }
                
                if (!found) {
                    result.putString("failMessage", "The application is not found, so unable to read a file web.xml.");
                    return result;
                }
                originalDocBase = (String) mbsc.getAttribute(applicationOName, "originalDocBase");
                // An originalDocBase containing ".ear" is cut back to its last '/', so
                // "/apps/bank.ear/web" becomes "/apps/bank.ear". That archive is then read as a
                // file below.
                if (originalDocBase != null && originalDocBase.length() > 0) {
                    docBase = originalDocBase;
                    if (docBase.contains(".ear")) {
                        docBase = docBase.substring(0, docBase.lastIndexOf('/'));
                    }
                } else {
                    docBase = (String) mbsc.getAttribute(applicationOName, "docBase");
                }
            }
            
            // A docBase that is a regular file is treated as an archive and web.xml is read from
            // inside it. Anything else is treated as an exploded directory.
            File docBaseFile = new File(docBase);
            if (docBaseFile.isFile()){
                if (JarUtil.isExist(docBaseFile, "WEB-INF/web.xml")) {
                    result.putString("applicationDescriptor", JarUtil.getContents(docBaseFile, "WEB-INF/web.xml"));
                } else {
                    result.putString("failMessage", "Unable to read a file web.xml.");
                }
            } else {
                String applicationDescriptorPath = docBase + "/WEB-INF/web.xml";
                // The file is parsed, and only the first web-app element is serialized back to
                // text. Content outside that element, such as comments before it, is not returned.
                Document document = XmlUtil.createDocument(applicationDescriptorPath);
                XPath xpath = XPathFactory.newInstance().newXPath();
                Element element = (Element) xpath.evaluate("//web-app",
                        document, XPathConstants.NODE);
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                StringWriter stw = new StringWriter();
                transformer.transform(new DOMSource(element), new StreamResult(stw));
                result.putString("applicationDescriptor", stw.toString());
            }
        } catch (Exception e) {
            LOGGER.error("Failed to execute handler.", e);
            result.putString("failMessage", "Unable to read a file web.xml.");
        } finally {
            // Close failures are ignored, because the result has already been built at this point.
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                    
                }
            }
        }
        return result;
    }
    
    /**
     * Copies the entry named innerZipFileEntryName out of zipFile into a file of the same name,
     * relative to the process working directory. It then reads /WEB-INF/web.xml from that copy and
     * deletes the copy again. IOExceptions are logged and answered with an empty string rather
     * than rethrown.
     */
    protected String getContentsInnerZip(File zipFile, String innerZipFileEntryName) throws IOException {
        ZipFile outerZipFile = null;
        File tempFile = null;
        FileOutputStream tempOut = null;
        String contents = "";
        try {
            outerZipFile = new ZipFile(zipFile);
            // The entry name doubles as the temporary file's path. An entry named "web.war" is
            // therefore written as "web.war" in the current directory.
            tempFile = new File(innerZipFileEntryName);
            tempOut = new FileOutputStream(tempFile);
            IOUtils.copy(outerZipFile.getInputStream(new ZipEntry(innerZipFileEntryName)), tempOut);
            contents = JarUtil.getContents(tempFile, "/WEB-INF/web.xml");
        } catch (IOException e) {
            LOGGER.error("Fail to get contents of zip file["
                    + (outerZipFile != null ? outerZipFile.getName() : zipFile.getPath()) + "]", e);
        } finally {
            try {
                if (outerZipFile != null) {
                    outerZipFile.close();
                }
            } catch (IOException e) {
                LOGGER.error("Fail to close zip file[" + outerZipFile.getName() + "]", e);
            }
            // The output stream is closed before the delete below, since an open handle can block
            // deletion on some platforms.
            IOUtils.closeQuietly(tempOut);
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        return contents;
    }

    /**
     * Rewrites attributes of the application's context descriptor from the request keys. The new
     * document is prepared in memory, then the file is backed up and written. Any exception leaves
     * only "failMessage" in the reply.
     */
    @RequestHandler("/application/updateContext")
    public MessageMap updateContext(MessageMap param) {
        MessageMap result = new MessageMap();
        try {
            String catalinaHome = ArgoServerUtil.getArgoServer(param.getString(
                    "serverName")).getPath();
            String configBaseName = catalinaHome + "/conf/Catalina/localhost";
            String contextDescriptorPath = configBaseName + "/" + param.getString("applicationName") + ".xml";

            // The overload parses the descriptor and updates attributes in memory. Nothing reaches
            // disk until writeXmlDocument below, so a parse failure leaves the file untouched.
            Document document = updateContext(param, contextDescriptorPath);

            // The backup helper takes the path relative to catalinaHome, so it mirrors
            // contextDescriptorPath without the installation root.
            String filePath = "/conf/Catalina/localhost/" + param.getString("applicationName") + ".xml";
            // The backup helper runs before and after the write, so it is handed the file first in
            // its old state and then in its new one.
            FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
            XmlUtil.writeXmlDocument(document, contextDescriptorPath);
            
            // An optional "lastModified" value, in milliseconds since the epoch as
            // File.setLastModified expects, is stamped onto the freshly written file.
            if (param.containsKey("lastModified")) {
                new File(contextDescriptorPath).setLastModified(param.getLong("lastModified"));
            }
            
            FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
        } catch (Exception e) {
            LOGGER.error("Failed to execute handler.", e);
            result.putString("failMessage", "Fail to update the attribute values of <Context> element.");
        }
        return result;
    }
    
    /**
     * Loads the descriptor at contextDescriptorPath, takes its first Context element and hands
     * each listed attribute name, with the whole request map, to XmlUtil.updateAttribute. Both the
     * updateContext handler and makeConfigurationFile's import path rely on it. Only names listed
     * here are ever considered, so supporting a new Context attribute means adding a call.
     */
    private Document updateContext(MessageMap param, String contextDescriptorPath) throws Exception {
        Document document = XmlUtil.createDocument(contextDescriptorPath);
        XPath xpath = XPathFactory.newInstance().newXPath();

        Element element = (Element) xpath.evaluate("//Context", document,
                XPathConstants.NODE);
        
        XmlUtil.updateAttribute(element, "docBase", param);
        XmlUtil.updateAttribute(element, "className", param);
        XmlUtil.updateAttribute(element, "reloadable", param);
        XmlUtil.updateAttribute(element, "override", param);
        XmlUtil.updateAttribute(element, "backgroundProcessorDelay", param);
        XmlUtil.updateAttribute(element, "containerSciFilter", param);
        XmlUtil.updateAttribute(element, "cookies", param);
        XmlUtil.updateAttribute(element, "crossContext", param);
        XmlUtil.updateAttribute(element, "failCtxIfServletStartFails", param);
        XmlUtil.updateAttribute(element, "fireRequestListenersOnForwards", param);
        XmlUtil.updateAttribute(element, "logEffectiveWebXml", param);
        XmlUtil.updateAttribute(element, "preemptiveAuthentication", param);
        XmlUtil.updateAttribute(element, "privileged", param);
        XmlUtil.updateAttribute(element, "resourceOnlyServlets", param);
        XmlUtil.updateAttribute(element, "sendRedirectBody", param);
        XmlUtil.updateAttribute(element, "sessionCookieDomain", param);
        XmlUtil.updateAttribute(element, "sessionCookieName", param);
        XmlUtil.updateAttribute(element, "sessionCookiePath", param);
        XmlUtil.updateAttribute(element, "sessionCookiePathUsesTrailingSlash", param);
        XmlUtil.updateAttribute(element, "swallowAbortedUploads", param);
        XmlUtil.updateAttribute(element, "swallowOutput", param);
        XmlUtil.updateAttribute(element, "tldValidation", param);
        XmlUtil.updateAttribute(element, "useHttpOnly", param);
        XmlUtil.updateAttribute(element, "wrapperClass", param);
        XmlUtil.updateAttribute(element, "xmlBlockExternal", param);
        XmlUtil.updateAttribute(element, "xmlNamespaceAware", param);
        XmlUtil.updateAttribute(element, "xmlValidation", param);
        XmlUtil.updateAttribute(element, "addWebinfClassesResources", param);
        XmlUtil.updateAttribute(element, "aliases", param);
        XmlUtil.updateAttribute(element, "allowLinking", param);
        XmlUtil.updateAttribute(element, "antiJARLocking", param);
        XmlUtil.updateAttribute(element, "antiResourceLocking", param);
        XmlUtil.updateAttribute(element, "tldValidation", param);
        XmlUtil.updateAttribute(element, "useHttpOnly", param);
        XmlUtil.updateAttribute(element, "wrapperClass", param);
        XmlUtil.updateAttribute(element, "xmlBlockExternal", param);
        XmlUtil.updateAttribute(element, "xmlNamespaceAware", param);
        XmlUtil.updateAttribute(element, "xmlValidation", param);
        XmlUtil.updateAttribute(element, "addWebinfClassesResources", param);
        XmlUtil.updateAttribute(element, "aliases", param);
        XmlUtil.updateAttribute(element, "allowLinking", param);
        XmlUtil.updateAttribute(element, "antiJARLocking", param);
        XmlUtil.updateAttribute(element, "antiResourceLocking", param);
        XmlUtil.updateAttribute(element, "cacheMaxSize", param);
        XmlUtil.updateAttribute(element, "cacheObjectMaxSize", param);
        XmlUtil.updateAttribute(element, "cacheTTL", param);
        XmlUtil.updateAttribute(element, "cachingAllowed", param);
        XmlUtil.updateAttribute(element, "clearReferencesHttpClientKeepAliveThread", param);
        XmlUtil.updateAttribute(element, "clearReferencesStatic", param);
        XmlUtil.updateAttribute(element, "clearReferencesStopThreads", param);
        XmlUtil.updateAttribute(element, "clearReferencesStopTimerThreads", param);
        XmlUtil.updateAttribute(element, "copyXML", param);
        XmlUtil.updateAttribute(element, "jndiExceptionOnFailedWrite", param);
        XmlUtil.updateAttribute(element, "processTlds", param);
        XmlUtil.updateAttribute(element, "renewThreadsWhenStoppingContext", param);
        XmlUtil.updateAttribute(element, "unloadDelay", param);
        XmlUtil.updateAttribute(element, "unpackWAR", param);
        XmlUtil.updateAttribute(element, "useNaming", param);
        XmlUtil.updateAttribute(element, "workDir", param);

        return document;
    }
    
    /**
     * Lists web applications as maps of baseName, docBase, path, stateName,
     * applicationDescriptorYn, webXmlYn and applicationType. With a live server whose Host MBean
     * is registered, the data comes from the WebModule MBeans. Otherwise it comes from the context
     * descriptors on disk, each marked SERVER_STOPPED.
     */
    @RequestHandler("/application/applicationList")
    public MessageMap applicationList(MessageMap param) {
        MessageMap returnPack = new MessageMap();
        
        JMXConnector conn = null;

        try {
            // The server is looked up twice, once for its path and once for its id. Both lookups
            // use the same "serverName".
            String catalinaHome = ArgoServerUtil.getArgoServer(param.getString(
                    "serverName")).getPath();
            
            String id = ArgoServerUtil.getArgoServer(param.getString(
                    "serverName")).getId();
            
            conn = getJMXConnector(id);

            // Live mode needs both a connector and a registered Host MBean. A server that is up
            // but has no such MBean is listed from files, like a stopped one.
            if (conn != null && conn.getMBeanServerConnection()
                    .isRegistered(new ObjectName("Catalina:type=Host,host=localhost"))) {
                MBeanServerConnection mbsc = conn.getMBeanServerConnection();
                
                // Queries.
                ObjectName[] objectNames = 
                        (ObjectName[]) mbsc.getAttribute(new ObjectName("Catalina:type=Host,host=localhost"), "children");

                ObjectName deployerOName = new ObjectName("Catalina:type=Deployer,host=localhost");
                
                // The Deployer's configBaseName is the descriptor directory the running server
                // uses. It decides whether "<baseName>.xml" exists for each application.
                String configBaseName = (String)mbsc.getAttribute(deployerOName, "configBaseName");
                
                List<MessageMap> applications = new ArrayList<MessageMap>();
                for (ObjectName objectName : objectNames) {
                    MessageMap application = new MessageMap();
                    
                    String baseName = (String) mbsc.getAttribute(objectName, "baseName");
                    if ("lena".equals(baseName)) { // the lena application is not shown.
                        continue;
                    }
                    
                    application.putString("baseName", baseName);
                    String originalDocBase = (String) mbsc.getAttribute(objectName, "originalDocBase");
                    // A non-empty originalDocBase wins over docBase, matching the choice made in
                    // retrieveDeploymentDescriptor.
                    String docBase = (originalDocBase != null && originalDocBase.length() > 0) ? originalDocBase 
                            : (String) mbsc.getAttribute(objectName, "docBase");

                    application.putString("docBase", docBase);
                    String path = (String) mbsc.getAttribute(objectName, "path");
                    // The root application's empty path is reported as "/". The check handlers
                    // compare this value with the caller's context root.
                    if ("".equals(path)) {
                        path = "/";
                    }
                    application.putString("path", path);

                    application.putString("stateName", (String) mbsc.getAttribute(objectName, "stateName"));
                    
                    // applicationDescriptorYn is true only when a "<baseName>.xml" file exists in
                    // the Deployer's config directory.
                    File applicationDescriptor = new File(configBaseName + "/" + baseName + ".xml");
                    application.putBoolean("applicationDescriptorYn", applicationDescriptor.exists());
                    
                    // webXmlYn looks for a plain file at docBase/WEB-INF/web.xml. A packed WAR
                    // docBase therefore reports false, because the entry lies inside the archive.
                    application.putBoolean("webXmlYn", new File(docBase + "/WEB-INF/web.xml").exists());
                    application.putString("applicationType", "war");
                    applications.add(application);
                }

                returnPack.putMessageMapList("applications", applications);
            } else {
                // standard edition, server stop.
                List<MessageMap> applications = new ArrayList<MessageMap>();
                // Stopped mode scans conf/Catalina/localhost and treats every "*.xml" file there
                // as one application.
                String configBaseName = catalinaHome + "/conf/Catalina/localhost";
                File configBaseDir = new File(configBaseName);
                
                if (configBaseDir.exists()) {
                    for (String applicationDescriptorFile : configBaseDir.list()) {
                        if (applicationDescriptorFile.endsWith(".xml")) {
                            MessageMap application = new MessageMap();
                            String contextDescriptorPath = configBaseName + File.separator + applicationDescriptorFile;
                            Document document = null;
                            try {
                                // Parse errors and descriptors without a Context element are
                                // logged and skipped with continue. One broken file does not cost
                                // the rest of the list.
                                document = XmlUtil.createDocument(contextDescriptorPath);
                                XPath xpath = XPathFactory.newInstance().newXPath();
                                Element contextElement = (Element) xpath.evaluate("//Context", document, XPathConstants.NODE);
                                application.putString("applicationType", "war");
                                application.putString("docBase", contextElement.getAttribute("docBase"));
                                // DOM getAttribute returns "" for a missing attribute, so a
                                // descriptor without a path attribute is listed with path ""
                                // rather than "/".
                                application.putString("path", contextElement.getAttribute("path"));
                                application.putString("stateName", SERVER_STOPPED_STATUS);
                                application.putBoolean("applicationDescriptorYn", true);
                                application.putBoolean("webXmlYn", new File(contextElement.getAttribute("docBase") + "/WEB-INF/web.xml").exists());
                                // The base name is the file name without its trailing ".xml", so
                                // "shop.xml" gives "shop".
                                application.putString("baseName", applicationDescriptorFile.replaceAll("\\.xml$", ""));
                            } catch (Exception e) {
                                LOGGER.error("Failed to execute handler(XML parsing error).", e);
                                continue;
                            }
                            applications.add(application);
                        }
                    }
                }

                returnPack.putMessageMapList("applications", applications);
            }
        } catch (Exception e) {
            // A missing MBean is logged as its message only. Every other exception is logged with
            // its stack trace, and both cases give the same reply.
            if (e instanceof InstanceNotFoundException) {
                LOGGER.error("Unable to retrieve the application list of standard edition server : " + e.getMessage());
            } else {
                LOGGER.error("Unable to retrieve the application list of standard edition server.", e);
            }
            returnPack.putString("failMessage", "Unable to retrieve the application list.");
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                    
                }
            }
        }
        return returnPack;
    }
    
    /**
     * Thin wrapper over JMXConnection.getConnection. applicationList, deploy, deployEE and
     * retrieveDeploymentDescriptor test its result for null. start, stop and reload use it
     * directly, so there a null connector ends in their generic failure message.
     */
    private JMXConnector getJMXConnector(String id) throws Exception,
            IOException {
        return JMXConnection.getConnection(id);
    }

    /**
     * Starts every WebModule whose name carries the application's prefix. The loop does not stop
     * at the first match. After each start it reads stateName, and only "STOPPED" is reported as a
     * failed start.
     */
    @RequestHandler("/application/start")
    public MessageMap start(MessageMap param) {
        MessageMap result = new MessageMap();
        JMXConnector conn = null;
        try {
            String id = ArgoServerUtil.getArgoServer(param.getString("serverName")).getId();
            conn = getJMXConnector(id);

            MBeanServerConnection mbsc = conn.getMBeanServerConnection();
    
            String applicationName = param.getString("applicationName");
            if ("ROOT".equals(applicationName)) {
                applicationName = "";
            }
            String applicationObjectNamePrefix = "Catalina:j2eeType=WebModule,name=//localhost/" + applicationName + ",J2EEApplication=";
            
            boolean found = false;

            for (ObjectName objectName :
                (ObjectName[]) mbsc.getAttribute(new ObjectName("Catalina:type=Host,host=localhost"), "children")) {
                if (objectName.toString().startsWith(applicationObjectNamePrefix)) {
                    // The canonical name orders the keys but names the same MBean, so the invoke
                    // targets the matched module.
                    mbsc.invoke(new ObjectName(objectName.getCanonicalName()), "start",
                             null, null);
                    found = true;
                    // The state is read right after the start operation returns. Any value other
                    // than "STOPPED", such as "FAILED", passes as success.
                    String stateName = (String) mbsc.getAttribute(objectName, "stateName");
                    if ("STOPPED".equals(stateName)) {
                        result.putString("failMessage", "Fail to start application.");
                    }
                }
            }
            
            if (!found) {
                result.putString("failMessage", "The application is not found, so unable to start application.");
            }
        } catch (Exception e) {
            LOGGER.error("Failed to execute handler.", e);
            result.putString("failMessage", "Fail to start application.");
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {

                }
            }
        }
        return result;
    }
    
    /**
     * Stops every WebModule matching the same name prefix as start. No state is read afterwards,
     * so success here means only that the stop operation did not throw.
     */
    @RequestHandler("/application/stop")
    public MessageMap stop(MessageMap param) {
        MessageMap result = new MessageMap();
        JMXConnector conn = null;
        try {
            String id = ArgoServerUtil.getArgoServer(param
                    .getString("serverName")).getId();
            conn = getJMXConnector(id);

            MBeanServerConnection mbsc = conn.getMBeanServerConnection();
            String applicationName = param.getString("applicationName");
            if ("ROOT".equals(applicationName)) {
                applicationName = "";
            }
            String applicationObjectNamePrefix = "Catalina:j2eeType=WebModule,name=//localhost/" + applicationName + ",J2EEApplication=";
            
            boolean found = false;

            for (ObjectName objectName :
                (ObjectName[]) mbsc.getAttribute(new ObjectName("Catalina:type=Host,host=localhost"), "children")) {
                if (objectName.toString().startsWith(applicationObjectNamePrefix)) {
                mbsc.invoke(new ObjectName(objectName.getCanonicalName()), "stop",
                         null, null);
                found = true;
                }
            }
            
            if (!found) {
                result.putString("failMessage", "The application is not found, so unable to stop application.");
            }
        } catch (Exception e) {
            LOGGER.error("Failed to execute handler.", e);
            result.putString("failMessage", "Fail to stop application.");
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                    
                }
            }
        }
        return result;
    }
    
    /**
     * Invokes "reload" on each matching WebModule. As in stop, only a missing module or an
     * exception produces "failMessage".
     */
    @RequestHandler("/application/reload")
    public MessageMap reload(MessageMap param) {
        MessageMap result = new MessageMap();
        JMXConnector conn = null;
        try {
            String id = ArgoServerUtil.getArgoServer(param
                    .getString("serverName")).getId();
            conn = getJMXConnector(id);

            MBeanServerConnection mbsc = conn.getMBeanServerConnection();
            
            String applicationName = param.getString("applicationName");
            if ("ROOT".equals(applicationName)) {
                applicationName = "";
            }
            String applicationObjectNamePrefix = "Catalina:j2eeType=WebModule,name=//localhost/" + applicationName + ",J2EEApplication=";
            
            boolean found = false;

            for (ObjectName objectName :
                (ObjectName[]) mbsc.getAttribute(new ObjectName("Catalina:type=Host,host=localhost"), "children")) {
                if (objectName.toString().startsWith(applicationObjectNamePrefix)) {
                    mbsc.invoke(new ObjectName(objectName.getCanonicalName()), "reload",
                             null, null);
                    found = true;
                }
            }
            
            if (!found) {
                result.putString("failMessage", "The application is not found, so unable to reload application.");
            }
        } catch (Exception e) {
            LOGGER.error("Failed to execute handler.", e);
            result.putString("failMessage", "Fail to reload application.");
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                    
                }
            }
        }
        return result;
    }
    
    /**
     * Deploys a web application by writing a context descriptor. Without a connector, or in
     * template management mode, it only writes conf/Catalina/localhost/<path>.xml and marks the
     * server stopped. With a live server it checks the path is free, writes the descriptor into
     * the Deployer's config directory while holding the serviced mark, asks the Deployer to check
     * the path, and confirms a child with that path now exists.
     */
    @RequestHandler("/application/deploy")
    public MessageMap deploy(MessageMap param) {
        MessageMap returnPack = new MessageMap();
        
        JMXConnector conn = null;
        try {
            String catalinaHome = ArgoServerUtil.getArgoServer(param.getString(
                    "serverName")).getPath();
            
            String id = ArgoServerUtil.getArgoServer(param.getString(
                    "serverName")).getId();
            conn = getJMXConnector(id);
            // "serverStatus" is set to "" first so the key is always present, and the offline
            // branch overwrites it with SERVER_STOPPED_STATUS.
            returnPack.putString("serverStatus", "");
            
            // Template management mode takes the offline path even when a connector exists, and it
            // skips the isDeployable check, so its docBase need not exist on this host.
            boolean templateManagementMode = (param.containsKey("templateManagementMode") && param.getBoolean("templateManagementMode")) ;
            
            if (templateManagementMode || conn == null) { // standard edition(server stop state)
                returnPack.putString("serverStatus", SERVER_STOPPED_STATUS);
                String configBaseName = catalinaHome + "/conf/Catalina/localhost";
                File configBaseNameDir = new File(configBaseName);
                if (!configBaseNameDir.exists()) {
                    configBaseNameDir.mkdirs();
                }
                String configurationFileName = "";
                // The context path gets a leading slash, so "shop" becomes "/shop" and the
                // descriptor becomes configBaseName + "//shop.xml". The doubled separator resolves
                // to the same file.
                String name = param.getString("contextPath");
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }
                String docBase = param.getString("docBase");
                if (!templateManagementMode && !isDeployable(docBase)) {
                    returnPack.putString("failMessage", "Cannot deploy document base for path " + docBase);
                    return returnPack;
                }
                // The root path "/" is written as ROOT.xml, the same name undeploy derives for an
                // empty base name.
                if (name.equals("/")){
                    configurationFileName = configBaseName + "/ROOT.xml";
                } else {
                    configurationFileName = configBaseName + "/" + name +".xml";
                }
                
                // An existing descriptor is never overwritten. Both outcomes return at once
                // without touching the server.
                if (new File(configurationFileName).exists()) {
                    returnPack.putString("failMessage", "Application already exists at context path " + name);
                } else {
                    // "masterContents" bytes are written verbatim as the descriptor. Without them
                    // a minimal Context is generated from docBase and the path.
                    if (param.containsKey("masterContents")) { // deploy descriptor
                        makeConfigurationFile(param.getByteArray("masterContents"), configurationFileName);
                    } else {
                        // Generated descriptors always carry reloadable="false".
                        makeConfigurationFile(param, docBase, name, "false", configurationFileName);
                    }
                }
                return returnPack;
            }
            
            MBeanServerConnection mbsc = conn.getMBeanServerConnection();
            String name = param.getString("contextPath");
            if (!name.startsWith("/")) {
                name = "/" + name;
            }
    
            String docBase = param.getString("docBase");
            // Live deployments always require a deployable docBase, whatever the template flag
            // says.
            if (!isDeployable(docBase)) {
                returnPack.putString("failMessage", "Cannot deploy document base for path " + docBase);
                return returnPack;
            }
            
            // Retrieve MBean.
            ObjectName deployerOName = new ObjectName("Catalina:type=Deployer,host=localhost");
    
            // Any child already serving the same path, with "" normalised to "/", blocks the
            // deploy before the Deployer is touched.
            for (ObjectName objectName :
                (ObjectName[]) mbsc.getAttribute(new ObjectName("Catalina:type=Host,host=localhost"), "children")) {
                String path = (String) mbsc.getAttribute(objectName, "path");
                if ("".equals(path)) {
                    path = "/";
                }
                if (name.equals(path)) {
                    returnPack.putString("failMessage", "Application already exists at context path " + name);
                    return returnPack;
                }
            }
            
            // A path already marked as serviced is in use by another operation, so the deploy
            // reports failure without writing anything.
            Boolean result = (Boolean) mbsc.invoke(deployerOName,
                    "isServiced", new String[] { name }, new String[] { "java.lang.String" });

            if (!result) {
                // Marking the path as serviced keeps other work off it while the descriptor is
                // written. The finally block below removes the mark even if writing or the check
                // throws.
                mbsc.invoke(
                        deployerOName,
                        "addServiced", new String[] { name }, new String[] { "java.lang.String" });
                try {
                    // In live mode the descriptor directory comes from the Deployer MBean, not
                    // from catalinaHome.
                    String configBaseName = (String) mbsc.getAttribute(deployerOName, "configBaseName");
                    String configurationFileName = "";
                    if (name.equals("/")) {
                        configurationFileName = configBaseName + "/ROOT.xml";
                    } else {
                        configurationFileName = configBaseName + "/" + name +".xml";
                    }
                    if (param.containsKey("masterContents")) { // deploy descriptor
                        makeConfigurationFile(param.getByteArray("masterContents"), configurationFileName);
                    } else {
                        makeConfigurationFile(param, docBase, name, "false", configurationFileName);
                    }
                    
                    // "check" runs only after the descriptor file exists, so the Deployer finds it
                    // for this path.
                    mbsc.invoke(deployerOName, "check",
                            new String[] { name }, new String[] { "java.lang.String" });
                } finally {
                    mbsc.invoke(deployerOName,
                            "removeServiced", new String[] { name },
                            new String[] { "java.lang.String" });
                }
                
                // Success is judged by rescanning the Host's children for the path. If "check"
                // returned but no child appeared, the reply gets "Fail to deploy application.".
                boolean isDeployed = false;
                for (ObjectName objectName :
                    (ObjectName[]) mbsc.getAttribute(new ObjectName("Catalina:type=Host,host=localhost"), "children")) {
                    String path = (String) mbsc.getAttribute(objectName, "path");
                    if ("".equals(path)) {
                        path = "/";
                    }
                    if (name.equals(path)) {
                        isDeployed = true;
                        break;
                    }
                }
                if (!isDeployed) {
                    returnPack.putString("failMessage", "Fail to deploy application.");
                }
            } else {
                returnPack.putString("failMessage", "Fail to deploy application.");
            }
        } catch (Exception e) {
            LOGGER.error("Failed to execute handler.", e);
            // The exception's message is appended after a newline, so the caller sees the
            // underlying cause.
            returnPack.putString("failMessage", "Fail to deploy application.\n" + e.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                    
                }
            }
        }
        return returnPack;
    }
    
    /**
     * Accepts an existing regular file whose name ends in "war", such as "/apps/shop.war", or a
     * directory that contains a WEB-INF subdirectory. Any other path, including one that does not
     * exist, is rejected.
     */
    private boolean isDeployable(String docBase) {
        File docBaseFile = new File(docBase);
        if (docBaseFile.isFile() && docBase.endsWith("war")) {
            return true;
        } else if (docBaseFile.isDirectory()) {
            File webInfFile = new File(docBase + "/WEB-INF");
            if (webInfFile.isDirectory()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a <Context> with docBase, path and reloadable, plus unpackWAR when the request has
     * it, and writes it to configurationFileName. With "importResource" true it rereads that file
     * through updateContext to copy the request's Context attributes, writes it again, then
     * creates each entry of "importDataSourceList" through ResourceHandler.
     */
    private void makeConfigurationFile(MessageMap param, String docBase, String path, String reloadable,
            String configurationFileName) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory
                .newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.newDocument();
        
        Element contextElement = document.createElement("Context");
        
        Attr docBaseAttr = document.createAttribute("docBase");
        docBaseAttr.setValue(docBase);
        Attr pathAttr = document.createAttribute("path");
        pathAttr.setValue(path);
        Attr reloadableAttr = document.createAttribute("reloadable");
        reloadableAttr.setValue(reloadable);
        
        contextElement.setAttributeNode(docBaseAttr);
        contextElement.setAttributeNode(pathAttr);
        contextElement.setAttributeNode(reloadableAttr);
        
        if (param.containsKey("unpackWAR")) {
            Attr unpackWAR = document.createAttribute("unpackWAR");
            unpackWAR.setValue(param.getString("unpackWAR"));
            contextElement.setAttributeNode(unpackWAR);
        }
        
        document.appendChild(contextElement);
        // The file must be on disk before the import step, because updateContext loads the
        // descriptor from the path and not from this in-memory document.
        XmlUtil.writeXmlDocument(document, configurationFileName);
        
        if (param.containsKey("importResource") && param.getBoolean("importResource")) {
            document = updateContext(param, configurationFileName);
            XmlUtil.writeXmlDocument(document, configurationFileName);
            
            // create import resources
            if (param.containsKey("importDataSourceList")) {
                List<MessageMap> importDataSourceList = param.getMessageMapList("importDataSourceList");
                for (MessageMap importDataSourceParam : importDataSourceList) {
                    // A fresh ResourceHandler receives each data source map as given, in list
                    // order. An exception from one stops the rest and propagates to the deploy
                    // handler.
                    ResourceHandler resourceHandler = new ResourceHandler(); 
                    resourceHandler.createResource(importDataSourceParam);
                }
            }
        }
    }
    
    /**
     * createNewFile only returns false when the file exists. writeByteArrayToFile then replaces
     * the whole content in either case.
     */
    private void makeConfigurationFile(byte[] contents, String configurationFileName) throws Exception {
        File file = new File(configurationFileName);
        file.createNewFile();
        FileUtils.writeByteArrayToFile(file, contents);
    }

    /**
     * Removes a web application's WAR, exploded directory and context descriptor. A stopped server
     * is handled from server.xml and the conf directory. A running one holds the serviced mark on
     * the path, stops the module, deletes its files and has the Deployer check the path.
     */
    @RequestHandler("/application/undeploy")
    public MessageMap undeploy(MessageMap param) {
        MessageMap returnPack = new MessageMap();
        JMXConnector conn = null;
        try {
            String catalinaHome = ArgoServerUtil.getArgoServer(param
                    .getString("serverName")).getPath();
            
            String id = ArgoServerUtil.getArgoServer(param
                    .getString("serverName")).getId();
            
            // A negative pid from the process status is taken as a stopped server, as the comment
            // says.
            long pid = ProcessStatusManager.getProcessStatus(id).getPid();
            if (pid < 0) { // standard edition(server stop state)
                String serverXmlFile = catalinaHome + File.separator + "conf" + File.separator + "server.xml";
                String configBase = catalinaHome + "/conf/Catalina/localhost";
                Document document = XmlUtil.createDocument(serverXmlFile);
                XPath xpath = XPathFactory.newInstance().newXPath();
                // appBase comes from the first Host element and defaults to "webapps". A relative
                // value is resolved under catalinaHome.
                Element hostElement = (Element) xpath.evaluate("//Server/Service/Engine/Host",
                        document, XPathConstants.NODE);
                String appBase = "webapps";
                if (hostElement.hasAttribute("appBase")) {
                    appBase = hostElement.getAttribute("appBase");
                }
                File deployedDir = new File(appBase);
                if (!deployedDir.isAbsolute()) {
                    deployedDir = new File(catalinaHome + File.separator + appBase);
                }
                // Every slash is removed from the path, so "/shop" gives "shop". "/" gives "" and
                // therefore "ROOT".
                String baseName = param.getString("path").replaceAll("/", "");
                if ("".equals(baseName)) {
                    baseName = "ROOT";
                }
                File war = new File(deployedDir, baseName + ".war");
                File dir = new File(deployedDir, baseName);
                File xml = new File(configBase, baseName + ".xml");
                
                // Deletion runs WAR, then directory, then descriptor, and stops at the first
                // failure. Files later in that order stay in place and the reply names the one
                // that could not be deleted.
                if (war.exists() && !war.delete()) {
                    returnPack.putString("failMessage", "Fail to undeploy application.\n"
                            + "(Unable to delete [" + baseName + ".war], The continued presence of this file may cause problems.)");
                    return returnPack;
                }

                if (dir.exists() && !undeployDir(dir)) {
                    returnPack.putString("failMessage", "Fail to undeploy application.\n"
                            + "(Unable to delete [" + baseName + "], The continued presence of this file may cause problems.)");
                    return returnPack;
                }

                if (xml.exists() && !xml.delete()) {
                    returnPack.putString("failMessage", "Fail to undeploy application.\n"
                            + "(Unable to delete [" + baseName + ".xml], The continued presence of this file may cause problems.)");
                    return returnPack;
                }
                return returnPack;
            }
            
            // The running process's system properties are read by pid, because a relative appBase
            // must be resolved against that process's catalina.base.
            Properties systemProperties = SystemUtil.getSystemProperties(pid);
            conn = getJMXConnector(id);

            MBeanServerConnection mbsc = conn.getMBeanServerConnection();
            String path = param.getString("path");
            // Root.xml의 contextRoot는 문자열 /가 되어 문자열/이면 문자열 ''로 변경시킴(context xml 도 ROOT.xml로 만들기 위해서).
            if (path.startsWith("/") && path.length() == 1) {
                path = path.replaceAll("/", "");
            }
            
            // Retrieve MBean.
            ObjectName deployerOName = new ObjectName("Catalina:type=Deployer,host=localhost");
            // The Deployer's own isDeployed is asked first, so an unknown path is reported without
            // taking the serviced mark.
            if (!isDeployed(mbsc, deployerOName, path)) {
                returnPack.putString("failMessage", "The application is not found, so unable to undeploy application.");
                return returnPack;
            }

            ObjectName hostOName = new ObjectName("Catalina:type=Host,host=localhost");

            // The Host MBean's appBase is used as is when absolute, otherwise relative to the
            // target process's catalina.base rather than the agent's catalinaHome.
            String appBase = (String)mbsc.getAttribute(hostOName, "appBase");
            File deployed = new File(appBase);
            if (!deployed.isAbsolute()) {
                deployed = new File(systemProperties.getProperty("catalina.base"), appBase);
            }
            String configBaseName = (String)mbsc.getAttribute(deployerOName, "configBaseName");
            File configBase = new File(configBaseName);

            // The same serviced protocol as deploy applies: a path another operation holds is
            // refused, and the mark taken here is always released in the finally block.
            if (!isServiced(mbsc, deployerOName, path)) 
            {
                addServiced(mbsc, deployerOName, path);

                ObjectName[] objectNames =
                    (ObjectName[]) mbsc.getAttribute(hostOName, "children");
                try {
                    ObjectName undeployedObjectName = null;
                    for (ObjectName objectName : objectNames) {
                        // Path is compared with each child's raw "path" attribute, which is why
                        // "/" was turned into "" above: the root module reports "".
                        if (path.equals(mbsc.getAttribute(objectName, "path"))) {
                            undeployedObjectName = objectName;
                            break;
                        }
                    }

                    // The module is stopped before its files are deleted, so the running
                    // application no longer uses them while they are removed.
                    mbsc.invoke(undeployedObjectName, "stop", null, null);

                    // The file names come from the module's own baseName, not from the request
                    // path.
                    String baseName = (String)mbsc.getAttribute(undeployedObjectName, "baseName");
                    
                    File war = new File(deployed, baseName + ".war");
                    File dir = new File(deployed, baseName);
                    File xml = new File(configBase, baseName + ".xml");

                    if (war.exists() && !war.delete()) {
                        returnPack.putString("failMessage", "Fail to undeploy application.\n"
                                + "(Unable to delete [" + baseName + ".war], The continued presence of this file may cause problems.)");
                        return returnPack;
                    }

                    if (dir.exists() && !undeployDir(dir)) {
                        returnPack.putString("failMessage", "Fail to undeploy application.\n"
                                + "(Unable to delete [" + baseName + "], The continued presence of this file may cause problems.)");
                        return returnPack;
                    }

                    if (xml.exists() && !xml.delete()) {
                        returnPack.putString("failMessage", "Fail to undeploy application.\n"
                                + "(Unable to delete [" + baseName + ".xml], The continued presence of this file may cause problems.)");
                        return returnPack;
                    }
                    
                    // "check" runs after the files are gone so the Deployer registers the removal
                    // while the serviced mark is still held. The early returns above still pass
                    // through the finally block.
                    check(mbsc, deployerOName, path);
                } finally {
                    removeServiced(mbsc, deployerOName, path);
                }
            } else {
                returnPack.putString("failMessage", "The application is being serviced, so unable to undeploy.");
            }
        } catch (Exception e) {
            LOGGER.error("Failed to execute handler.", e);
            returnPack.putString("failMessage", "Fail to undeploy application.\n" + e.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                    
                }
            }
        }
        return returnPack;
    }
    
    /**
     * Wraps the Deployer's single-String operation. The signature array names the parameter type,
     * which MBeanServerConnection.invoke needs to select the operation.
     */
    protected boolean isDeployed(MBeanServerConnection mbsc, ObjectName oName, String path) throws Exception {
        String[] params = {path};
        String[] signature = {"java.lang.String"};
        Boolean result = (Boolean)mbsc.invoke(oName, "isDeployed", params, signature);
        return result;
    }
    
    /**
     * Asks the Deployer to check one context path; used after files are added or removed.
     */
    protected void check(MBeanServerConnection mbsc, ObjectName oName, String path) throws Exception {
        String[] params = {path};
        String[] signature = {"java.lang.String"};
        mbsc.invoke(oName, "check", params, signature);
    }
    
    /**
     * True when the path is currently marked as serviced.
     */
    protected boolean isServiced(MBeanServerConnection mbsc, ObjectName oName, String path) throws Exception {
        String[] params = {path};
        String[] signature = {"java.lang.String"};
        Boolean result = (Boolean)mbsc.invoke(oName, "isServiced", params, signature);
        return result;
    }
    
    /**
     * Marks the path as serviced. Callers pair it with removeServiced in a finally block.
     */
    protected void addServiced(MBeanServerConnection mbsc, ObjectName oName, String path) throws Exception {
        String[] params = {path};
        String[] signature = {"java.lang.String"};
        mbsc.invoke(oName, "addServiced", params, signature);
    }

    /**
     * Clears the serviced mark taken by addServiced for the same name.
     */
    protected void removeServiced(MBeanServerConnection mbsc, ObjectName oName, String name) throws Exception {
        String[] params = {name};
        String[] signature = {"java.lang.String"};
        mbsc.invoke(oName, "removeServiced", params, signature);
    }
    
    /**
     * Deletes a directory tree depth first and returns false at the first entry it cannot delete,
     * leaving whatever remains. A null listing is treated as empty, so the method then just tries
     * to delete dir itself.
     */
    protected boolean undeployDir(File dir) {
        String files[] = dir.list();
        if (files == null) {
            files = new String[0];
        }
        for (int i = 0; i < files.length; i++){
            File file = new File(dir, files[i]);
            if (file.isDirectory()) {
                // Deleting a subdirectory and checking for success
                if (!undeployDir(file)) {
                    return false;
                }
            } else {
                // Deleting a file and checking for success
                if (!file.delete()) {
                    return false;
                }
            }
        }
        // Deleting the now-empty directory and checking for success
        return dir.delete();
    }
    
    /**
     * Deploys an EJB jar, an EAR archive or an exploded EAR directory. With a connector it refuses
     * paths the openejb deployer already lists, invokes "deploy", confirms the result and records
     * a Deployments entry in conf/enterprise.xml if none matches. Without one it only checks
     * enterprise.xml for duplicates and records the entry, marking the server stopped.
     */
    @RequestHandler("/application/deployEE")
    public MessageMap deployEE(MessageMap param) {
        MessageMap returnPack = new MessageMap();
    
        JMXConnector conn = null;

        try {
            String catalinaHome = ArgoServerUtil.getArgoServer(param.getString(
                    "serverName")).getPath();
            
            String id = ArgoServerUtil.getArgoServer(param.getString(
                    "serverName")).getId();
            conn = getJMXConnector(id);
            returnPack.putString("serverStatus", "");

            if (conn != null) {
                MBeanServerConnection mbsc = conn.getMBeanServerConnection();
                String docBase = param.getString("docBase");
                // isEEDeployable rejects paths that are not a jar, an EAR containing
                // META-INF/application.xml, or an exploded EAR directory.
                if (!isEEDeployable(docBase)) {
                    returnPack.putString("failMessage", "Cannot deploy document base for path " + docBase);
                    return returnPack;
                }

                // Retrieve MBean.
                ObjectName deployerOName = new ObjectName("openejb.user.mbeans:application=openejb,group=argo.enterprise.assembler.monitoring,name=ArgoJMXDeployer");

                String[] deployedApplications = (String[]) mbsc.getAttribute(deployerOName, "deployedApplications");
                for (String deployedApplication : deployedApplications) {
                    // Backslashes are turned into '/' so the last path segment can be taken on
                    // either separator. For example "D:\apps\bank" becomes "D:/apps/bank", giving
                    // the name "bank".
                    String deployedApplicationReplaced = deployedApplication.replaceAll("\\\\", "/");
                    String applicationName = deployedApplicationReplaced.substring(deployedApplicationReplaced.lastIndexOf('/') + 1);
                    // A duplicate is either the same raw path or an ".ear" request whose path
                    // without the suffix ends in that name: "D:/apps/bank.ear" minus ".ear" ends
                    // in "bank" and is refused.
                    if (docBase.equals(deployedApplication) || (docBase.endsWith(".ear") && docBase.substring(0, docBase.length() - 4).endsWith(applicationName))) {                         
                        returnPack.putString("failMessage", "Fail to deploy application. ["+docBase+"] is already in use." );
                        return returnPack;
                    }
                }
                
                mbsc.invoke(deployerOName, "deploy", new String[] { docBase }, new String[] { "java.lang.String" });

                boolean isDeployed = false;
                // The list is read again after "deploy". The match also accepts the two paths once
                // both have '/' separators, so the deployer may report the path in the other
                // separator style.
                deployedApplications = (String[]) mbsc.getAttribute(deployerOName, "deployedApplications");
                for (String deployedApplication : deployedApplications) {
                    String docBaseReplaced = docBase.replaceAll("\\\\", "/"); 
                    String deployedApplicationReplaced = deployedApplication.replaceAll("\\\\", "/");
                    String applicationName = deployedApplicationReplaced.substring(deployedApplicationReplaced.lastIndexOf('/') + 1);
                    if (docBase.equals(deployedApplication) || docBaseReplaced.equals(deployedApplicationReplaced) || (docBase.endsWith(".ear") && docBase.substring(0, docBase.length() - 4).endsWith(applicationName))) { 
                        isDeployed = true;
                        break;
                    }
                }
                if (!isDeployed) {
                    returnPack.putString("failMessage", "Fail to deploy application.");
                } else if (!containsDeploy(docBase, catalinaHome)) { // action history record
                    String filePath = "/conf/enterprise.xml";

                    Document document = XmlUtil.createDocument(catalinaHome + filePath);
                    XPath xpath = XPathFactory.newInstance().newXPath();
                    Element element = (Element) xpath.evaluate("//enterprise",
                            document, XPathConstants.NODE);
                    MessageMap messageMap = new MessageMap();
                    // An exploded EAR directory is recorded under a "dir" attribute and anything
                    // else under "file". undeployEE and applicationListEE look the entry up by
                    // these attributes.
                    if (isEARDirectory(docBase)) {
                        messageMap.putString("dir", docBase);
                    } else {
                        messageMap.putString("file", docBase);
                    }
                    XmlUtil.addNode(document, element, "Deployments", messageMap);

                    // The backup helper runs before and after the write, as in updateContext.
                    FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
                    XmlUtil.writeXmlDocument(document, catalinaHome + filePath);
                    FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
                }
            } else {
                // If the server is not booted, then set serverStatus to 'SERVER_STOPPED'.
                returnPack.putString("serverStatus", SERVER_STOPPED_STATUS);

                // deployment status simulation(File deployment)
                String docBase = param.getString("docBase");
                if (!isEEDeployable(docBase)) {
                    returnPack.putString("failMessage", "Cannot deploy document base for path " + docBase);
                    return returnPack;
                }
                String configBaseName = catalinaHome + "/conf/enterprise.xml";
                Document document = XmlUtil.createDocument(configBaseName);
                XPath xpath = XPathFactory.newInstance().newXPath();
                // Duplicate rules: a jar matches an equal "file". An ".ear" matches an equal
                // "file", or a "dir" plus ".ear". Anything else matches an equal "dir", or a
                // "file" equal to it plus ".ear". For example "/apps/bank" collides with file
                // "/apps/bank.ear".
                NodeList nodeList = (NodeList) xpath.evaluate("//enterprise/Deployments", document, XPathConstants.NODESET);
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element contextElement = (Element) nodeList.item(i);
                    if (docBase.endsWith(".jar")) {
                        if (contextElement.hasAttribute("file") && docBase.equals(contextElement.getAttribute("file")) ) {
                            returnPack.putString("failMessage", "Fail to deploy application. ["+docBase+"] is already in use." );
                            return returnPack;
                        }
                    } else if (docBase.endsWith(".ear")) {
                        if (contextElement.hasAttribute("file") && docBase.equals(contextElement.getAttribute("file")) ) {
                            returnPack.putString("failMessage", "Fail to deploy application. ["+docBase+"] is already in use." );
                            return returnPack;
                        } else if (contextElement.hasAttribute("dir") && docBase.equals(contextElement.getAttribute("dir")+".ear") ) {
                            returnPack.putString("failMessage", "Fail to deploy application. ["+docBase+"] is already in use." );
                            return returnPack;
                        }
                    } else {
                        if (contextElement.hasAttribute("dir") && docBase.equals(contextElement.getAttribute("dir")) ) {
                            returnPack.putString("failMessage", "Fail to deploy application. ["+docBase+"] is already in use." );
                            return returnPack;    
                        } else if (contextElement.hasAttribute("file") && (docBase+".ear").equals(contextElement.getAttribute("file")) ) {
                            returnPack.putString("failMessage", "Fail to deploy application. ["+docBase+"] is already in use." );
                            return returnPack;
                        }
                    }
                }
                
                Element element = (Element) xpath.evaluate("//enterprise",
                        document, XPathConstants.NODE);
                MessageMap messageMap = new MessageMap();
                if (isEARDirectory(docBase)) {
                    messageMap.putString("dir", docBase);
                } else {
                    messageMap.putString("file", docBase);
                }
                XmlUtil.addNode(document, element, "Deployments", messageMap);

                String filePath = "/conf/enterprise.xml";
                FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
                XmlUtil.writeXmlDocument(document, catalinaHome + filePath);
                FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to execute handler.", e);
            returnPack.putString("failMessage", "Fail to deploy application.\n" + e.getMessage());
        } catch (Exception e) {
            LOGGER.error("Failed to execute handler.", e);
            returnPack.putString("failMessage", "Fail to deploy application.\nCheck the system property openejb.system.apps set to true." + e.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                    
                }
            }
        }
        return returnPack;
    }

    /**
     * Applies the same matching rules as the offline duplicate check in deployEE to
     * conf/enterprise.xml. A document that cannot be loaded or queried counts as already recorded
     * (true).
     */
    private boolean containsDeploy(String docBase, String catalinaHome) {
        String configBaseName = catalinaHome + "/conf/enterprise.xml";
        
        Document document = null;
        XPath xpath = null;
        NodeList nodeList = null;
        try {
            document = XmlUtil.createDocument(configBaseName);
            xpath = XPathFactory.newInstance().newXPath();
            nodeList = (NodeList) xpath.evaluate("//enterprise/Deployments", document, XPathConstants.NODESET);
        } catch (Exception e) {
            return true;
        }
        
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element contextElement = (Element) nodeList.item(i);
            if (docBase.endsWith(".jar")) {
                if (contextElement.hasAttribute("file") && docBase.equals(contextElement.getAttribute("file")) ) {
                    return true;
                }
            } else if (docBase.endsWith(".ear")) {
                if (contextElement.hasAttribute("file") && docBase.equals(contextElement.getAttribute("file")) ) {
                  return true;
                } else if (contextElement.hasAttribute("dir") && docBase.equals(contextElement.getAttribute("dir")+".ear") ) {
                  return true;
                }
            } else {
                if (contextElement.hasAttribute("dir") && docBase.equals(contextElement.getAttribute("dir")) ) {
                  return true;
                } else if (contextElement.hasAttribute("file") && (docBase+".ear").equals(contextElement.getAttribute("file")) ) {
                  return true;
                }
            }
        }
        return false;
    }
    
    /**
     * A file ending in "jar" is accepted as is. A file ending in "ear" must contain
     * META-INF/application.xml. Otherwise the path must be an exploded EAR directory. A path that
     * does not exist returns false.
     */
    private boolean isEEDeployable(String docBase) throws IOException {
        File docBaseFile = new File(docBase);
        if (docBaseFile.isFile()) {
            if (docBase.endsWith("jar")) {
                return true;
            } else if (docBase.endsWith("ear")) {
                return JarUtil.isExist(docBaseFile, "META-INF/application.xml");
            }
        } else if (isEARDirectory(docBase)) {
            return true;
        }
        return false;
    }
    
    /**
     * Undeploys an EE application. A stopped server has its unpacked copy deleted from disk,
     * unless it is an exploded EAR directory, and its enterprise.xml record removed. A running
     * server is asked to undeploy the name the openejb deployer lists. If that name is gone
     * afterwards, an unpacked directory is deleted and the record removed in the same way.
     */
    @RequestHandler("/application/undeployEE")
    public MessageMap undeployEE(MessageMap param) {
        MessageMap returnPack = new MessageMap();
    
        JMXConnector conn = null;
    
        try {
            String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
            String id = ArgoServerUtil.getArgoServer(param.getString("serverName")).getId();
            long pid = ProcessStatusManager.getProcessStatus(id).getPid();
            if (pid < 0) { 
                // File deployment.
                String docBase = param.getString("docBase");
                // The base name is taken only for ".jar" and ".ear" paths that contain a
                // separator, so "/apps/bank.jar" gives "bank". Any other docBase leaves it null.
                String baseName = null;
                if (docBase.endsWith(".jar")) {
                    if (docBase.indexOf('/') >= 0) {
                        baseName = docBase.substring(docBase.lastIndexOf('/')+1, docBase.indexOf(".jar"));
                    } else if (docBase.indexOf('\\') >= 0) {
                        baseName = docBase.substring(docBase.lastIndexOf('\\')+1, docBase.indexOf(".jar"));
                    }
                } else if (docBase.endsWith(".ear")) {
                    if (docBase.indexOf('/') >= 0) {
                        baseName = docBase.substring(docBase.lastIndexOf('/')+1, docBase.indexOf(".ear"));
                    } else if (docBase.indexOf('\\') >= 0) {
                        baseName = docBase.substring(docBase.lastIndexOf('\\')+1, docBase.indexOf(".ear"));
                    }
                }
                
                // File undeploy.
                File sysPropFile = new File(catalinaHome + File.separator + "conf" + File.separator + "system.properties");
                // An "enterprise.unpack.dir" entry in conf/system.properties, resolved under
                // catalinaHome, names the unpack directory. Without it the unpack directory is the
                // docBase's parent.
                Properties sysProp = FileUtil.readProperties(sysPropFile);
                String argoUnpackDirKey = "enterprise.unpack.dir";
                File argoUnpackDir = null;
                if (sysProp.containsKey(argoUnpackDirKey)) {
                    argoUnpackDir = new File(catalinaHome + File.separator + sysProp.getProperty(argoUnpackDirKey));
                } else {
                    if (docBase.indexOf('/') >= 0) {
                        argoUnpackDir = new File(docBase.substring(0, docBase.lastIndexOf('/')));
                    } else if (docBase.indexOf('\\') >= 0) {
                        argoUnpackDir = new File(docBase.substring(0, docBase.lastIndexOf('\\')));
                    }
                }

                // The unpacked copy sits at unpack dir plus base name, so "/srv/unpack" and "bank"
                // give "/srv/unpack/bank".
                String applicationForUndeployment = argoUnpackDir + File.separator + baseName;

                // add baseName -  [enterprise or ear] deployment directory delete.
                if (isEARDirectory(docBase)) { // ear
                    // undeployDir method do not execute. (the enterprise deployed. so if deleted then application can be error)
                } else {
                    // Only an existing directory is deleted. A jar or ear with no unpacked copy
                    // passes through.
                    File dir = new File(applicationForUndeployment);
                    if (dir.isDirectory() && !undeployDir(dir)) {
                        returnPack.putString("failMessage", "Fail to undeploy application.\n"
                                + "(Unable to delete [" + applicationForUndeployment + "], The continued presence of this file may cause problems.)");
                        return returnPack;
                    }
                }

                // action history record.
                String filePath = "/conf/enterprise.xml";
                Document document = XmlUtil.createDocument(catalinaHome + filePath);
                // Values reach the XPath expressions as variables instead of being concatenated
                // into them, so a path containing quotes cannot break the expression syntax.
                ArgoXPathVariableResolver variableResolver = new ArgoXPathVariableResolver();
                
                String docBaseReplaced = docBase.replaceAll("\\\\", "/"); 
                variableResolver.addVariable(new QName("docBase"), docBase);
                variableResolver.addVariable(new QName("docBaseReplaced"), docBaseReplaced);
                // For ".ear" records the name is searched with a leading '/' and with a leading
                // '\\', so "bank" matches files ending in "/bank.ear" or "\\bank.ear" regardless
                // of separator style.
                variableResolver.addVariable(new QName("applicationName.ear"), "/"+baseName+".ear");
                variableResolver.addVariable(new QName("applicationNameReplaced.ear"), "\\"+baseName+".ear");

                XPath xpath = XPathFactory.newInstance().newXPath();
                xpath.setXPathVariableResolver(variableResolver);
                
                List<XPathExpression> xPathExpressionList = new ArrayList<XPathExpression>();
                // Each kind gets two expressions that differ only in separator form. Both run, so
                // a record written with either style is removed.
                if (isEARDirectory(docBase)) {
                    xPathExpressionList.add(xpath.compile("//enterprise/Deployments[@dir=$docBase]"));
                    xPathExpressionList.add(xpath.compile("//enterprise/Deployments[@dir=$docBaseReplaced]"));
                } else if (docBase.endsWith(".ear")) {
                    xPathExpressionList.add(xpath.compile("//enterprise/Deployments[contains(@file, $applicationName.ear)]"));
                    xPathExpressionList.add(xpath.compile("//enterprise/Deployments[contains(@file, $applicationNameReplaced.ear)]"));
                } else {
                    xPathExpressionList.add(xpath.compile("//enterprise/Deployments[@file=$docBase]"));
                    xPathExpressionList.add(xpath.compile("//enterprise/Deployments[@dir=$docBaseReplaced]"));
                }
                Element element = null;
                for (int idx = 0; idx < xPathExpressionList.size(); idx++) {
                    XPathExpression xPathExpression = xPathExpressionList.get(idx);
                    // NODE evaluation returns only the first match, so each expression removes at
                    // most one Deployments entry.
                    element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
                    XmlUtil.deleteNode(element);
                }
                FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
                XmlUtil.writeXmlDocument(document, catalinaHome + filePath);
                FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
                return returnPack;
            }
            
            conn = getJMXConnector(id);
            MBeanServerConnection mbsc = conn.getMBeanServerConnection();

            // Retrieve MBean.
            ObjectName deployerOName = new ObjectName(
                    "openejb.user.mbeans:application=openejb,group=argo.enterprise.assembler.monitoring,name=ArgoJMXDeployer");

            String docBase = param.getString("docBase");
            boolean isDeployed = false;
            String applicationForUndeployment = "";
            String[] deployedApplications = (String[]) mbsc.getAttribute(deployerOName, "deployedApplications");
            // The same matching rule as deployEE picks the deployer's own name for the
            // application, which is what "undeploy" receives.
            for (String deployedApplication : deployedApplications) {
                String deployedApplicationReplaced = deployedApplication.replaceAll("\\\\", "/");
                String applicationName = deployedApplicationReplaced.substring(deployedApplicationReplaced.lastIndexOf('/') + 1);
                if (docBase.equals(deployedApplication) || (docBase.endsWith(".ear") && docBase.substring(0, docBase.length() - 4).endsWith(applicationName))) {          
                    isDeployed = true;
                    applicationForUndeployment = deployedApplication;
                    break;
                }
            }
            
            if (!isDeployed) {
                returnPack.putString("failMessage", "The application is not found, so unable to undeploy application.");
                return returnPack;
            }

            mbsc.invoke(deployerOName, "undeploy", new String[] { applicationForUndeployment }, new String[] { "java.lang.String" });

            // Success means the undeployed name is no longer in the deployer's list. If it is
            // still listed, the reply fails and enterprise.xml is left as it was.
            isDeployed = false;
            deployedApplications = (String[]) mbsc.getAttribute(deployerOName, "deployedApplications");
            for (String deployedApplication : deployedApplications) {
                if (applicationForUndeployment.equals(deployedApplication)) {
                    isDeployed = true;
                    break;
                }
            }
            if (isDeployed) {
                returnPack.putString("failMessage", "Fail to undeploy application.");
            } else {
                // add baseName - [enterprise or ear] deployment directory delete.
                if (isEARDirectory(docBase)) { // ear
                    // undeployDir method do not execute. (the enterprise deployed. so if deleted then application can be error)
                } else {
                    // The deployer's name is deleted only when it is a directory. A jar or ear
                    // file path is left in place.
                    File dir = new File(applicationForUndeployment);
                    if (dir.isDirectory() && !undeployDir(dir)) {
                        returnPack.putString("failMessage", "Fail to undeploy application.\n"
                                + "(Unable to delete [" + applicationForUndeployment + "], The continued presence of this file may cause problems.)");
                        return returnPack;
                    }
                }

                // action history record
                String filePath = "/conf/enterprise.xml";
                Document document = XmlUtil.createDocument(catalinaHome + filePath);
                ArgoXPathVariableResolver variableResolver = new ArgoXPathVariableResolver();
                String applicationForUndeploymentReplaced = applicationForUndeployment.replaceAll("\\\\", "/");
                // The ".ear" lookups here use the deployer's last path segment instead of the
                // request's base name.
                String applicationName = applicationForUndeploymentReplaced.substring(applicationForUndeploymentReplaced.lastIndexOf('/') + 1);
                
                String docBaseReplaced = docBase.replaceAll("\\\\", "/"); 
                variableResolver.addVariable(new QName("docBase"), docBase);
                variableResolver.addVariable(new QName("docBaseReplaced"), docBaseReplaced);                
                variableResolver.addVariable(new QName("applicationName.ear"), "/"+applicationName+".ear");
                variableResolver.addVariable(new QName("applicationNameReplaced.ear"), "\\"+applicationName+".ear");

                XPath xpath = XPathFactory.newInstance().newXPath();
                xpath.setXPathVariableResolver(variableResolver);
                
                List<XPathExpression> xPathExpressionList = new ArrayList<XPathExpression>();
                if (isEARDirectory(docBase)) {
                    xPathExpressionList.add(xpath.compile("//enterprise/Deployments[@dir=$docBase]"));
                    xPathExpressionList.add(xpath.compile("//enterprise/Deployments[@dir=$docBaseReplaced]"));
                } else if (docBase.endsWith(".ear")) {
                    xPathExpressionList.add(xpath.compile("//enterprise/Deployments[contains(@file, $applicationName.ear)]"));
                    xPathExpressionList.add(xpath.compile("//enterprise/Deployments[contains(@file, $applicationNameReplaced.ear)]"));
                } else {
                    xPathExpressionList.add(xpath.compile("//enterprise/Deployments[@file=$docBase]"));
                    xPathExpressionList.add(xpath.compile("//enterprise/Deployments[@dir=$docBaseReplaced]"));
                }
                
                Element element = null;
                for (int idx = 0; idx < xPathExpressionList.size(); idx++) {
                    XPathExpression xPathExpression = xPathExpressionList.get(idx);
                    element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
                    XmlUtil.deleteNode(element);
                }
                
                FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
                XmlUtil.writeXmlDocument(document, catalinaHome + filePath);
                FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to execute handler.", e);
            returnPack.putString("failMessage", "Fail to undeploy application.\n" + e.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                    
                }
            }
        }
        return returnPack;
    }
      
    /**
     * Builds one list of EE and web applications. Live, openejb deployments (jars and exploded
     * EARs) come first. Each web module and EJB pool module whose path starts with an EAR's path
     * is inserted just after that EAR with indentYn true. Stopped, enterprise.xml records plus the
     * modules named in each EAR's application.xml come first, followed by applicationList's
     * output.
     */
    @RequestHandler("/application/applicationListEE")
    public MessageMap applicationListEE(MessageMap param) {
        MessageMap returnPack = new MessageMap();
        
        JMXConnector conn = null;

        try {
            String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
            
            String id = ArgoServerUtil.getArgoServer(param.getString("serverName")).getId();
            conn = getJMXConnector(id);

            if (conn != null && conn.getMBeanServerConnection().isRegistered(new ObjectName("Catalina:type=Host,host=localhost"))) {
                MBeanServerConnection mbsc = conn.getMBeanServerConnection();
                // A LinkedList suits the insertions at idx+1 that place nested modules under their
                // EAR.
                List<MessageMap> applications = new LinkedList<MessageMap>();
                // openejb application
                // Retrieve MBean.
                ObjectName deployerOName = new ObjectName("openejb.user.mbeans:application=openejb,group=argo.enterprise.assembler.monitoring,name=ArgoJMXDeployer");
                String[] deployedApplications = (String[]) mbsc.getAttribute(deployerOName, "deployedApplications");
                for (String deployedApplication : deployedApplications) {
                    if ("openejb".equals(deployedApplication)) {
                        continue;
                    }
                    String docBase = ""; 
                    MessageMap application = null;
                    // Only exploded EAR directories and paths ending in "jar" are listed. Every
                    // other deployer entry is skipped.
                    if (!isEARDirectory(deployedApplication) && !deployedApplication.endsWith("jar")) {
                        continue;
                    } else {
                        application = new MessageMap();
                        if (isEARDirectory(deployedApplication)) { // sourceType = "ear", docBase format : "D:/app/base/example" 
                            String filePath = "/conf/enterprise.xml";
                            Document document = XmlUtil.createDocument(catalinaHome + filePath);                            
                            ArgoXPathVariableResolver variableResolver = new ArgoXPathVariableResolver();
                            variableResolver.addVariable(new QName("deployedApplication"), deployedApplication);
                            XPath xpath = XPathFactory.newInstance().newXPath();
                            xpath.setXPathVariableResolver(variableResolver);
                            XPathExpression xPathExpression = xpath.compile("//enterprise/Deployments[@dir=$deployedApplication]");
                            // If enterprise.xml has a "dir" record for this directory, that
                            // directory is the docBase. Otherwise the EAR is assumed to have been
                            // unpacked from an archive, whose "file" record is looked up by
                            // "<name>.ear".
                            Element element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
                            if (element != null) {
                                docBase = deployedApplication;
                                application.putString("deployedDocBase", docBase);
                            } else {
                                // deployedDocBase keeps the directory plus ".ear", so "/apps/bank"
                                // becomes "/apps/bank.ear". The nesting steps strip that suffix
                                // again.
                                String deployedDocBase = deployedApplication+".ear";
                                application.putString("deployedDocBase", deployedDocBase);
                                String deployedApplicationReplaced = deployedApplication.replaceAll("\\\\", "/");
                                String applicationName = deployedApplicationReplaced.substring(deployedApplicationReplaced.lastIndexOf('/') + 1);
                                variableResolver.addVariable(new QName("applicationName.ear"), applicationName+".ear");
                                xPathExpression = xpath.compile("//enterprise/Deployments[contains(@file, $applicationName.ear)]");
                                element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
                                if (element != null) {
                                    docBase = element.getAttribute("file");
                                } else {
                                    docBase = deployedApplication;
                                }
                            }
                        } else {
                            // sourcyType = "jar", docBase format : "D:/App/Base/example.jar"
                            docBase = deployedApplication;
                        }                        
                        
                        application.putString("docBase", docBase);
                        // Type and base name follow the suffix: "/apps/bank.jar" gives "bank" and
                        // "ejb", and "/apps/bank.ear" gives "bank" and "ear". A directory keeps
                        // its last segment and is typed "ear".
                        if (docBase.endsWith(".jar")) {
                            if (docBase.indexOf('/') >= 0) {
                                application.putString("baseName", docBase.substring(docBase.lastIndexOf('/')+1, docBase.indexOf(".jar")));
                            } else if (docBase.indexOf('\\') >= 0) {
                                application.putString("baseName", docBase.substring(docBase.lastIndexOf('\\')+1, docBase.indexOf(".jar")));
                            }
                            application.putString("applicationType", "ejb");
                        } else if (docBase.endsWith(".ear")) {
                            if (docBase.indexOf('/') >= 0) {
                                application.putString("baseName", docBase.substring(docBase.lastIndexOf('/')+1, docBase.indexOf(".ear")));
                            } else if (docBase.indexOf('\\') >= 0) {
                                application.putString("baseName", docBase.substring(docBase.lastIndexOf('\\')+1, docBase.indexOf(".ear")));
                            }
                            application.putString("applicationType", "ear");
                        } else {
                            if (docBase.indexOf('/') >= 0) {
                                application.putString("baseName", docBase.substring(docBase.lastIndexOf('/')+1));
                            } else if (docBase.indexOf('\\') >= 0) {
                                application.putString("baseName", docBase.substring(docBase.lastIndexOf('\\')+1));
                            }
                            application.putString("applicationType", "ear");
                        }
                        application.putString("path", "");
                        application.putString("parentDocBase", "");
                        // EE entries get fixed state and flags here. The deployer is not asked
                        // about their state.
                        application.putString("stateName", "STARTED");
                        application.putBoolean("applicationDescriptorYn", true);
                        application.putBoolean("webXmlYn", true);
                        
                        applications.add(application);
                    }
                }
                
                ObjectName[] objectNames = 
                        (ObjectName[]) mbsc.getAttribute(new ObjectName("Catalina:type=Host,host=localhost"), "children");

                deployerOName = new ObjectName("Catalina:type=Deployer,host=localhost");
                
                String configBaseName = (String)mbsc.getAttribute(deployerOName, "configBaseName");

                // war application
                for (ObjectName objectName : objectNames) {
                    MessageMap application = new MessageMap();
                    
                    String baseName = (String) mbsc.getAttribute(objectName, "baseName");
                    if ("lena".equals(baseName)) { // the lena application is not shown.
                        continue;
                    }
                    application.putString("baseName", baseName);
                    
                    String originalDocBase = (String) mbsc.getAttribute(objectName, "originalDocBase");
                    String docBase = (originalDocBase != null && originalDocBase.length() > 0) ? originalDocBase 
                            : (String) mbsc.getAttribute(objectName, "docBase");
                    application.putString("docBase", docBase);

                    String path = (String) mbsc.getAttribute(objectName, "path");
                    if ("".equals(path)) {
                        path = "/";
                    }
                    application.putString("path", path);

                    application.putString("stateName", (String) mbsc.getAttribute(objectName, "stateName"));
                    
                    File applicationDescriptor = new File(configBaseName + "/" + baseName + ".xml");
                    application.putBoolean("applicationDescriptorYn", applicationDescriptor.exists());
                    
                    application.putBoolean("webXmlYn", new File(docBase + "/WEB-INF/web.xml").exists());
                    application.putString("applicationType", "war");
                    application.putString("parentDocBase", "");
                    
                    // A web module is nested under the first EAR whose deployedDocBase, with '/'
                    // separators and without ".ear", starts its docBase. With EAR
                    // "/apps/bank.ear", module "/apps/bank/web" is inserted just after it with
                    // docBase "web". Several modules of one EAR therefore end up in reverse order
                    // of processing.
                    boolean isFound = false;
                    for (int idx = 0; idx < applications.size(); idx++) {
                        if (applications.get(idx).getString("applicationType").equals("ear")) {                            
                            String parentDocBase = applications.get(idx).getString("deployedDocBase").replaceAll("\\\\", "/");
                            if (parentDocBase.endsWith(".ear")) {
                                parentDocBase = parentDocBase.substring(0, parentDocBase.indexOf(".ear"));
                            }
                            
                            if (docBase.startsWith(parentDocBase)) {
                                application.putBoolean("indentYn", true);
                                application.putString("docBase", docBase.substring(docBase.lastIndexOf('/')+1));
                                application.putString("parentDocBase", parentDocBase);
                                applications.add(idx+1, application);
                                isFound = true;
                            }
                        }
                        
                        if (isFound) {
                            break;
                        }
                    } 
                    
                    if (!isFound) {
                        // case - war(deployment)
                        application.putBoolean("indentYn", false);
                        applications.add(application);
                    }
                }

                // in jar application
                Set<ObjectName> objectNameSet = mbsc.queryNames(
                        new ObjectName("openejb.management:J2EEServer=openejb,J2EEApplication=<empty>,EJBModule=*,*,j2eeType=Pool"), null);
                for (ObjectName objectName : objectNameSet) {
                    String ejbModule = objectName.getKeyProperty("EJBModule");
                    if ("openejb".equals(ejbModule)) {
                        continue;
                    }
                    // The first five characters of the module key are dropped. On Windows one more
                    // is dropped and an underscore in the second position becomes a colon: a key
                    // "abcde/D_/x.jar" becomes "/D_/x.jar", then "D_/x.jar", then "D:/x.jar".
                    String docBase = ejbModule.substring(5);
                    String osName = System.getProperty("os.name");
                    if (osName.startsWith("Windows")) {
                        docBase = docBase.substring(1); // ex) file://D:/applications/example.war
                        if (docBase.substring(1, 2).equals("_")) {
                            docBase = docBase.replaceFirst("_",":");
                        }
                    }
                    // A pool module is added only when it lies under a listed EAR. Modules outside
                    // every EAR are not added by this loop.
                    for (int idx = 0; idx < applications.size(); idx++) {
                        if (applications.get(idx).getString("applicationType").equals("ear")) {                            
                            String parentDocBase = applications.get(idx).getString("deployedDocBase").replaceAll("\\\\", "/");
                            if (parentDocBase.endsWith(".ear")) {
                                parentDocBase = parentDocBase.substring(0, parentDocBase.indexOf(".ear"));
                            }
                            
                            if (docBase.startsWith(parentDocBase)) {                                
                                MessageMap application = new MessageMap();
                                application.putString("docBase", docBase.substring(docBase.lastIndexOf('/')+1));
                                application.putString("parentDocBase", parentDocBase);
                                application.putString("baseName", objectName.getKeyProperty("name"));
                                application.putString("path", "");
                                application.putString("stateName", "STARTED");
                                application.putBoolean("applicationDescriptorYn", false);
                                application.putBoolean("webXmlYn", true);
                                application.putString("applicationType", "ejb");
                                application.putBoolean("indentYn", true);
                                
                                applications.add(idx+1, application);
                                break;
                            }
                        }
                    }
                }

                returnPack.putMessageMapList("applications", applications);
            } else {
                // standard edition, server stop.
                List<MessageMap> applications = new ArrayList<MessageMap>();
                // Stopped mode reads conf/enterprise.xml only if it exists, then always appends
                // applicationList's entries.
                String configBaseName = catalinaHome + "/conf/enterprise.xml";
                
                if (new File(configBaseName).exists()) {
                    Document document = null;
                    try {
                        document = XmlUtil.createDocument(configBaseName);
                        XPath xpath = XPathFactory.newInstance().newXPath();
                        NodeList nodeList = (NodeList) xpath.evaluate("//enterprise/Deployments", document, XPathConstants.NODESET);
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            MessageMap application = new MessageMap();
                            Element contextElement = (Element) nodeList.item(i);
                           // A "file" record is typed by suffix: ".jar" gives "ejb", ".ear" gives
                           // "ear". Any other suffix yields applicationType "" and no baseName.
                           if (contextElement.hasAttribute("file")) { // sourceType = "jar" or "ear"
                               String applicationType = "";
                               String docBase = contextElement.getAttribute("file");
                               if (docBase.endsWith(".jar")) {
                                   if (docBase.indexOf('/') >= 0) {
                                       application.putString("baseName", docBase.substring(docBase.lastIndexOf('/')+1, docBase.indexOf(".jar")));
                                   } else if (docBase.indexOf('\\') >= 0) {
                                       application.putString("baseName", docBase.substring(docBase.lastIndexOf('\\')+1, docBase.indexOf(".jar")));
                                   }
                                    applicationType = "ejb";
                               } else if (docBase.endsWith(".ear")) {
                                   if (docBase.indexOf('/') >= 0) {
                                       application.putString("baseName", docBase.substring(docBase.lastIndexOf('/')+1, docBase.indexOf(".ear")));
                                   } else if (docBase.indexOf('\\') >= 0) {
                                       application.putString("baseName", docBase.substring(docBase.lastIndexOf('\\')+1, docBase.indexOf(".ear")));
                                   }
                                   applicationType = "ear";
                               }
                               application.putString("applicationType", applicationType);
                               application.putString("docBase", docBase);
                               application.putString("parentDocBase", "");
                               application.putString("path", "");
                               application.putString("stateName", SERVER_STOPPED_STATUS);
                               application.putBoolean("applicationDescriptorYn", true);
                               application.putBoolean("webXmlYn", true);
                               applications.add(application);
                               // An archived EAR's META-INF/application.xml is parsed from memory,
                               // and its modules are appended right after the EAR entry.
                               if ("ear".equals(applicationType)) {
                                   String contents = "";
                                   File docBaseFile = new File(docBase);
                                   String metaAppFileName = "META-INF/application.xml";
                                   if (JarUtil.isExist(docBaseFile, metaAppFileName)) {
                                       contents = JarUtil.getContents(docBaseFile, "META-INF/application.xml");
                                       DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                       // Skipping the external DTD lets a descriptor with a
                                       // DOCTYPE parse without fetching that DTD.
                                       factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                                       // external entities in the archived descriptor are not resolved
                                       factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                       factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                       Document tempDoc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(contents)));
                                       List<MessageMap> webModuleList = retrieveWebModuleList(tempDoc, docBase);
                                       for (MessageMap webModule : webModuleList) {
                                           applications.add(webModule);
                                       }
                                   }
                               }
                           } else if (contextElement.hasAttribute("dir")) { // sourceType = "ear", docBase format : "D:/app/base/example"
                               // A "dir" record is an exploded EAR. Its application.xml is read
                               // from disk and its modules are appended after it.
                               String docBase = contextElement.getAttribute("dir");
                               application.putString("docBase", docBase);
                               if (docBase.indexOf('/') >= 0) {
                                   application.putString("baseName", docBase.substring(docBase.lastIndexOf('/')+1));
                               } else if (docBase.indexOf('\\') >= 0) {
                                   application.putString("baseName", docBase.substring(docBase.lastIndexOf('\\')+1));
                               }
                               application.putString("applicationType", "ear");
                               application.putString("path", "");
                               application.putString("parentDocBase", "");
                               application.putString("stateName", SERVER_STOPPED_STATUS);
                               application.putBoolean("applicationDescriptorYn", true);
                               application.putBoolean("webXmlYn", true);
                               applications.add(application);
                               String metaAppFile = docBase + File.separator + "META-INF" + File.separator + "application.xml";
                               if (new File(metaAppFile).exists()) {
                                   Document tempDoc = XmlUtil.createDocument(metaAppFile);
                                   List<MessageMap> webModuleList = retrieveWebModuleList(tempDoc, docBase);
                                   for (MessageMap webModule : webModuleList) {
                                       applications.add(webModule);
                                   }
                               }
                           }
                        }
                    } catch (Exception e) {
                        LOGGER.error("Failed to execute handler(XML parsing error).", e);
                    }
                }
                
                // no-enterprise application check(directory scan)
                List<MessageMap> nonEEApplist = applicationList(param).getMessageMapList("applications");
                for (MessageMap app : nonEEApplist) {
                    applications.add(app);
                }

                returnPack.putMessageMapList("applications", applications);
            }
        } catch (Exception e) {
            if (e instanceof InstanceNotFoundException) {
                LOGGER.error("Unable to retrieve the application list of enterprise edition server : " + e.getMessage());
            } else {
                LOGGER.error("Unable to retrieve the application list of enterprise edition server.", e);
            }
            returnPack.putString("failMessage", "Unable to retrieve the application list.");
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                    
                }
            }
        }
        return returnPack;
    }
    
    /**
     * Turns each <module> of an application.xml into a nested, stopped entry. An "ejb" child gives
     * type "ejb". A "web-uri" child gives type "war" and a path from "context-root", and wins if
     * both are present. For example web-uri "shop.war" with context-root "store" gives baseName
     * "shop", docBase "shop" and path "/store".
     */
    private List<MessageMap> retrieveWebModuleList(Document document, String parentDocBase) throws Exception {
        List<MessageMap> applications = new ArrayList<MessageMap>();
        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList nodeList = (NodeList) xpath.evaluate("//application/module", document, XPathConstants.NODESET);
        for (int i = 0; i < nodeList.getLength(); i++) {
            MessageMap application = new MessageMap();
            Element element = (Element) nodeList.item(i);
            String appName = null;
            String applicationType = null;
            String ejbName = getTagValueInElement(element,"ejb");
            String warName = getTagValueInElement(element,"web-uri");
            String docBase = null;
            if (ejbName != null) {
                appName = ejbName.replaceAll("\\.jar$", "");
                application.putString("path", "");
                applicationType = "ejb";
                docBase = ejbName;
            }
            if (warName != null) {
                appName = warName.replaceAll("\\.war$", "");
                application.putString("path", "/" + getTagValueInElement(element,"context-root"));
                applicationType = "war";
                docBase = appName;
            }
            application.putString("baseName", appName);
            application.putString("applicationType", applicationType);
            application.putString("docBase", docBase);
            application.putString("parentDocBase", parentDocBase);
            application.putString("stateName", SERVER_STOPPED_STATUS);
            application.putBoolean("applicationDescriptorYn", false);
            application.putBoolean("webXmlYn", true);
            application.putBoolean("indentYn", true);
            applications.add(application);
        }
        return applications;
    }
    
    /**
     * Searches all descendants with that tag name and returns the first one's trimmed text, or
     * null when there is none.
     */
    private String getTagValueInElement(Element element, String tagName) {
        NodeList nodeList = null;
        nodeList = element.getElementsByTagName(tagName);
        if (nodeList == null || nodeList.getLength() == 0) {
            return null;
        } 
        
        return nodeList.item(0).getTextContent().trim();
    }
    
    /**
     * True only for a directory that contains META-INF/application.xml as a regular file.
     */
    private boolean isEARDirectory(String deployedApplication) {
        File directory = new File(deployedApplication);
        if (directory.isDirectory()) {
            File applicationXmlFile = new File(directory + "/META-INF/application.xml");
            if (applicationXmlFile.isFile()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns a descriptor as text: META-INF/ejb-jar.xml from a ".jar" for type "ejb", and
     * META-INF/application.xml otherwise, from an archived ".ear" or from an exploded directory.
     * "applicationDescriptor" is always set, as "" when "failMessage" explains a missing file.
     */
    @RequestHandler("/application/retrieveDeploymentDescriptorEE")
    public MessageMap retrieveDeploymentDescriptorEE(MessageMap param) {
        MessageMap result = new MessageMap();
        BufferedReader br = null;
        try {
            String docBase = param.getString("docBase");
            String applicationType = param.getString("applicationType"); 
            File docBaseFile = new File(docBase);
            String contents = "";
            
            if (applicationType.equals("ejb")){
                if (docBase.endsWith(".jar")) {
                    if (JarUtil.isExist(docBaseFile, "META-INF/ejb-jar.xml")) {
                        contents = JarUtil.getContents(docBaseFile, "META-INF/ejb-jar.xml");
                    } else {
                        result.putString("failMessage", "The file ejb-jar.xml does not exist.");
                    }
                } else {
                    result.putString("failMessage", "The file ejb-jar.xml does not exist.");
                }
            } else { // applicationType is "ear"
                String  applicationXml = "";
                // jar/ear type in ear
                if (docBase.endsWith(".ear") && docBaseFile.isFile()) {
                    if (JarUtil.isExist(docBaseFile, "META-INF/application.xml")) {
                        contents = JarUtil.getContents(docBaseFile, "META-INF/application.xml");
                    } else {
                        result.putString("failMessage", "The file application.xml does not exist.");
                    }
                } else { // directory type in ear(auto-deployment ear) 
                    applicationXml = docBase + "/META-INF/application.xml";
                    File applicationXmlFile = new File(applicationXml);
                    if (applicationXmlFile.exists()) {
                        StringBuffer contentsBuffer = new StringBuffer();
                        br = new BufferedReader(new FileReader(applicationXmlFile));
                        
                        // Lines are rejoined with "\n", so the returned text has '\n' line endings
                        // and a trailing newline whatever the file used.
                        for (String line = br.readLine(); line != null; line = br.readLine()) {
                            contentsBuffer.append(line).append("\n");
                        }
                        contents = contentsBuffer.toString();
                    } else {
                        result.putString("failMessage", "The file application.xml does not exist.");
                    }
                }
            }
            
            result.putString("applicationDescriptor", contents);
        } catch (Exception e) {
            LOGGER.error("Failed to execute handler.", e);
            result.putString("failMessage", "Fail to read descriptor.");
        } finally {
            FileUtil.close(br);
        }
        return result;
    }
    
    /**
     * Compares a master deployment with this server. deployYn is true when a listed application
     * has the given context root. descYn is true when the local context descriptor is XML-similar
     * to "masterContents". equalYn follows descYn, and docBaseYn, whether the master docBase
     * exists here, is added only when not equal.
     */
    @RequestHandler("/application/applicationCheck")
    public MessageMap applicationCheck(MessageMap param) {
        MessageMap returnPack = new MessageMap();
        MessageMap applicationInput = new MessageMap();
        applicationInput.putString("serverName", param.getString("serverName"));
        // Only "serverName" is passed on, so the list handler sees none of the caller's other
        // keys.
        MessageMap applicationResult = applicationList(applicationInput);
        
        if (applicationResult.containsKey("failMessage")) {
            LOGGER.error("Failed to execute handler. : " + applicationResult.getString("failMessage"));
            returnPack.putString("failMessage", "Fail to check the deployment status of application.");
            return returnPack;
        } else {
            List<MessageMap> applications = applicationResult.getMessageMapList("applications");
            String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
            String masterDocBase = param.getString("docBase");
            String masterContextRoot = param.getString("contextRoot");
            
            boolean equalYn = false;
            boolean deployYn = false;
            boolean descYn = false;
            
            for (MessageMap application : applications) {
                String path = application.getString("path");
                // Live lists report the root path as "/", so the caller's context root must use
                // the same form for the root to be found.
                if (!masterContextRoot.equals(path)) {
                    continue;
                } else {
                    deployYn = true;
                }
                
                String configBaseName = catalinaHome + "/conf/Catalina/localhost";
                // The descriptor to compare is located by "applicationName", not by the matched
                // application's base name.
                String contextDescriptorPath = configBaseName + "/" + param.getString("applicationName") + ".xml";
                if (new File(contextDescriptorPath).isFile()) {
                    try {
                        byte[] slaveContents = getFileContents(contextDescriptorPath);
                        byte[] masterContents = param.getByteArray("masterContents");
                        // XMLUnit's ignore-whitespace switch is a static setting, so it also
                        // affects other XMLUnit comparisons in the same JVM.
                        XMLUnit.setIgnoreWhitespace(true);
                        Diff diff = XMLUnit.compareXML(new String(slaveContents), new String(masterContents));
                        // similar() accepts differences XMLUnit classes as recoverable, so such
                        // differences still count as the same descriptor.
                        descYn = diff.similar();
                    } catch (Exception e) {
                        LOGGER.error("Failed to execute handler.", e);
                        returnPack.putString("failMessage", "Fail to check the deployment status of application.");
                        return returnPack;
                    }
                }
                
                if (descYn) {
                    equalYn = true;
                }
                // Only the first application with the matching path is examined.
                break;
            }
            
            returnPack.putBoolean("equalYn", equalYn);
            returnPack.putBoolean("deployYn", deployYn);
            returnPack.putBoolean("descYn", descYn);
            if (!equalYn) {
                returnPack.putBoolean("docBaseYn", new File(masterDocBase).exists());
            }
        }
        return returnPack;
    }
    
    /**
     * As applicationCheck, but over the EE list. For "ear" and "ejb" the master docBase must equal
     * a listed docBase, and equalYn and deployYn are set together. Other types follow the
     * context-root and descriptor comparison.
     */
    @RequestHandler("/application/applicationCheckEE")
    public MessageMap applicationCheckEE(MessageMap param) {
        MessageMap returnPack = new MessageMap();
        MessageMap applicationInput = new MessageMap();
        applicationInput.putString("serverName", param.getString("serverName"));
        MessageMap applicationResult = applicationListEE(applicationInput);
        
        if (applicationResult.containsKey("failMessage")) {
            LOGGER.error("Failed to execute handler. : " + applicationResult.getString("failMessage"));
            returnPack.putString("failMessage", "Fail to check the deployment status of application.");
            return returnPack;
        } else {
            List<MessageMap> applications = applicationResult.getMessageMapList("applications");
            String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
            String masterDocBase = param.getString("docBase");
            String masterContextRoot = param.getString("contextRoot");
            String appType = param.getString("appType");
            
            if ("ear".equals(appType) || "ejb".equals(appType)) {
                boolean equalYn = false;
                boolean deployYn = false;
                for (MessageMap application : applications) {
                    // Nested entries carry only their last path segment as docBase, so a full
                    // master path matches top-level entries only.
                    String docBase = application.getString("docBase");
                    if (masterDocBase.equals(docBase)) {
                        equalYn = true;
                        deployYn = true;
                        break;
                    }
                }
                
                returnPack.putBoolean("equalYn", equalYn);
                returnPack.putBoolean("deployYn", deployYn);
                if (!equalYn) {
                    returnPack.putBoolean("docBaseYn", new File(masterDocBase).exists());
                }
            } else { // war or unknown
                boolean equalYn = false;
                boolean deployYn = false;
                boolean descYn = false;
                
                for (MessageMap application : applications) {
                    String path = application.getString("path");
                    if (!masterContextRoot.equals(path)) {
                        continue;
                    } else {
                        deployYn = true;
                    }
                    
                    String configBaseName = catalinaHome + "/conf/Catalina/localhost";
                    String contextDescriptorPath = configBaseName + "/" + param.getString("applicationName") + ".xml";
                    if (new File(contextDescriptorPath).isFile()) {
                        try {
                            byte[] slaveContents = getFileContents(contextDescriptorPath);
                            byte[] masterContents = param.getByteArray("masterContents");
                            XMLUnit.setIgnoreWhitespace(true);
                            Diff diff = XMLUnit.compareXML(new String(slaveContents), new String(masterContents));
                            descYn = diff.similar();
                        } catch (Exception e) {
                            LOGGER.error("Failed to execute handler.", e);
                            returnPack.putString("failMessage", "Fail to check the deployment status of application.");
                            return returnPack;
                        }
                    }
                    
                    if (descYn) {
                        equalYn = true;
                    }
                    break;
                }

                returnPack.putBoolean("equalYn", equalYn);
                returnPack.putBoolean("deployYn", deployYn);
                returnPack.putBoolean("descYn", descYn);
                if (!equalYn) {
                    returnPack.putBoolean("docBaseYn", new File(masterDocBase).exists());
                }
            }
        }
        return returnPack;
    }
    
    /**
     * Reads a whole file with one read into a buffer sized from File.length, cast to int. An empty
     * file gives a zero-length buffer: read of zero bytes returns 0, not -1, so no exception is
     * thrown.
     */
    private static byte[] getFileContents(String filePath) throws IOException {
        File file = new File(filePath);
        byte[] buffer = new byte[(int) file.length()];
        InputStream ios = null;
        try {
            ios = new FileInputStream(file);
            if (ios.read(buffer) == -1) {
                throw new IOException("EOF reached while trying to read the whole file");
            }
        } finally {
            if (ios != null) {
                ios.close();
            }
        }
        return buffer;
    }

}
