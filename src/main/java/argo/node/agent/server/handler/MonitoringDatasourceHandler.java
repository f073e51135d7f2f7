/*
 * Gathers the attributes of every Resource element for one named server from three sources:
 * conf/context.xml, GlobalNamingResources in conf/server.xml, and per-application context files
 * located through JMX. Each resource becomes a sub-map with all of its attributes plus a location
 * tag, stored under keys resource_0, resource_1 and so on. Any exception ends collection and adds
 * failMessage, while the entries already gathered stay in the result. The JMX connector is opened
 * only after both configuration files are parsed, and it is closed in the finally block.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.message.MessageMap;
import argo.node.agent.server.jmx.JMXConnection;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.XmlUtil;

import java.io.File;
import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MonitoringDatasourceHandler {
    /**
     * Opens a JMX connection for the server id; the caller owns it and must close it.
     */
    private JMXConnector getJMXConnector(String id) throws Exception, IOException {
        // jmx connection
        return JMXConnection.getConnection(id);
    }

    @RequestHandler("/resource/retrieveDatasourceList")
    public MessageMap retrieveResourceList(MessageMap param){
        MessageMap result = new MessageMap();

        // One counter runs across all three sources, so keys never collide. For example, two
        // resources in context.xml and one in server.xml give resource_0, resource_1 and then
        // resource_2.
        int count = 0;
        JMXConnector conn = null;

        try{
            // The server is looked up twice by name; any failure here or in parsing lands in the
            // catch below, and the result then holds only failMessage.
            String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
            String id = ArgoServerUtil.getArgoServer(param.getString("serverName")).getId();

            String xmlPath = "";
            XPath  xpath = XPathFactory.newInstance().newXPath();

            xmlPath = catalinaHome + "/conf/context.xml";
            Document document = XmlUtil.createDocument(xmlPath);

            NodeList resourceList = (NodeList) xpath.evaluate("//Context/Resource", document, XPathConstants.NODESET);
            for (int inx=0; inx<resourceList.getLength(); inx++){
                MessageMap value = new MessageMap();
                NamedNodeMap resourceAttributes = resourceList.item(inx).getAttributes();
                for(int jnx=0; jnx<resourceAttributes.getLength(); jnx++){
                    Node attribute = resourceAttributes.item(jnx);
                    // Every attribute is copied as a name to value string. The location key is
                    // written after the loop, so it replaces any attribute of that name.
                    value.putString(attribute.getNodeName(),attribute.getNodeValue());
                }
                value.putString("location","context");
                result.putMessageMap("resource_"+count, value);
                count++;
            }

            xmlPath = catalinaHome + "/conf/server.xml";
            document = XmlUtil.createDocument(xmlPath);

            resourceList = (NodeList) xpath.evaluate("//Server/GlobalNamingResources/Resource", document, XPathConstants.NODESET);
            for (int inx=0; inx<resourceList.getLength(); inx++){
                MessageMap value = new MessageMap();
                NamedNodeMap resourceAttributes = resourceList.item(inx).getAttributes();
                for(int jnx=0; jnx<resourceAttributes.getLength(); jnx++){
                    Node attribute = resourceAttributes.item(jnx);
                    value.putString(attribute.getNodeName(),attribute.getNodeValue());
                }
                value.putString("location","server");
                result.putMessageMap("resource_"+count, value);
                count++;
            }

            // jmx connection
            conn = getJMXConnector(id);

            MBeanServerConnection mbsc = conn.getMBeanServerConnection();
            // The Host's children are the deployed contexts; the Deployer's configBaseName is the
            // directory that holds per-application context XML files.
            ObjectName[] objectNames = (ObjectName[]) mbsc.getAttribute(new ObjectName("Catalina:type=Host,host=localhost"), "children");
            ObjectName deployerOName = new ObjectName("Catalina:type=Deployer,host=localhost");
            String configBaseName = (String) mbsc.getAttribute(deployerOName, "configBaseName");
            for (ObjectName objectName : objectNames) {
                String baseName = (String) mbsc.getAttribute(objectName, "baseName");
                // The context with baseName "lena" is skipped, so its resources are never listed.
                if ("lena".equals(baseName)) {
                    continue;
                }

                // For example, configBaseName "/srv/conf/Catalina/localhost" and baseName "app"
                // give "/srv/conf/Catalina/localhost/app.xml"; when that file does not exist the
                // application is passed over without error.
                xmlPath = configBaseName + "/" + baseName + ".xml";
                File checkFile = new File(xmlPath);
                if(checkFile.isFile()){
                    document = XmlUtil.createDocument(xmlPath);

                    resourceList = (NodeList) xpath.evaluate("//Context/Resource", document, XPathConstants.NODESET);
                    for (int inx=0; inx<resourceList.getLength(); inx++){
                        MessageMap value = new MessageMap();
                        NamedNodeMap resourceAttributes = resourceList.item(inx).getAttributes();
                        for(int jnx=0; jnx<resourceAttributes.getLength(); jnx++){
                            Node attribute = resourceAttributes.item(jnx);
                            value.putString(attribute.getNodeName(),attribute.getNodeValue());
                        }
                        value.putString("location","application");
                        // Application entries also carry baseName, so callers can tell which
                        // deployment each one came from.
                        value.putString("baseName",baseName);
                        result.putMessageMap("resource_"+count, value);
                        count++;
                    }
                }
            }
        }catch(Exception e){
            // Only a fixed message is reported and the exception detail is dropped.
            result.putString("failMessage","Fail to get the attribute values of <Resource> element.");
        }finally{
            if (conn != null) {
                try {
                    // A failure to close is ignored so that the collected result is still
                    // returned.
                    conn.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }
}
