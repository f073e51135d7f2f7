/*
 * Request handlers that keep access filter valves in step between a server's XML configuration
 * files and the live server reached over JMX. Create, delete and update first edit the XML file
 * (server.xml when the level is "S", otherwise the application's context descriptor under
 * conf/Catalina/localhost), then, if the process status shows a pid of zero or more, apply the
 * same change through MBeans. The file step and the JMX step each record their own failure reason,
 * and the two are merged into one failMessage at the end. Valve state is read from the descriptor
 * and the MBeans and is reported as STOPPED outside the valve's date window. The log handler
 * parses today's access filter log into records, copies each line to a ".gathered" file and then
 * empties the log.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.message.MessageMap;
import argo.node.agent.server.jmx.JMXConnection;
import argo.node.agent.server.resolver.ArgoXPathVariableResolver;
import argo.node.agent.server.status.ProcessStatusManager;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.FileUtil;
import argo.node.agent.server.util.XmlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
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

/**
 * Handler for Service Control Policy.
 */
public class ServiceControlHandler {

    /**
     * logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceControlHandler.class);

    /**
     * create access filter valve.
     * @param param parameter.
     * @return result.
     */
    @RequestHandler(value = "/serviceControl/createValve")
    @SuppressWarnings({"PMD.ExcessiveMethodLength",
        "PMD.NPathComplexity",
        "PMD.CyclomaticComplexity",
        "PMD.NcssMethodCount"})
    public MessageMap createValve(MessageMap param) {

        // Only a failMessage is ever added to this map, so an empty map means both the file step
        // and the JMX step succeeded.
        MessageMap returnPack = new MessageMap();
        String level = param.getString("level");
        String svcCtrlRuleId = param.getString("svcCtrlRuleId");
        MBeanServerConnection mbsc = null;
        ObjectName oName = null;
        String accessFilterLoc = null;
        Document document = null;
        XPath xpath = XPathFactory.newInstance().newXPath();
        Element element = null;

        // The two steps are tracked separately so the block at the end can report either reason
        // alone, or both reasons numbered together.
        boolean isSuccessToAddNode = true;
        boolean isSuccessToAddValve = true;
        String reasonToFailToAddNode = "";
        String reasonToFailToAddValve = "";
        JMXConnector conn = null;

        String contextRoot = "";
        // The server is looked up by serverName. Its path is the base for the configuration files,
        // and its id is the key for both the process status and the JMX connection.
        String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
        String id = ArgoServerUtil.getArgoServer(param.getString("serverName")).getId();

        try {
            // Level "S" places the valve under the Engine in server.xml so it applies server wide.
            // Any other level places it in one application's context descriptor.
            if ("S".equals(level)) {
                accessFilterLoc = catalinaHome + "/conf/server.xml";
            } else {
                contextRoot = param.getString("contextRoot");
                // A leading slash is stripped, so "/shop" and "shop" both name shop.xml. An empty
                // root becomes ROOT.xml inside contextConfigLocation.
                if (contextRoot.length() > 0 && contextRoot.startsWith("/")) {
                    contextRoot = contextRoot.substring(1, contextRoot.length());
                }
                String configBaseName = catalinaHome + "/conf/Catalina/localhost";
                // contextConfigLocation throws IOException for a root that would resolve outside
                // the config folder. That exception lands in the catch below as a file step
                // failure, and the JMX step still runs.
                accessFilterLoc = contextConfigLocation(configBaseName, contextRoot);
            }

            document = XmlUtil.createDocument(accessFilterLoc);
            if ("S".equals(level)) {
                // The XPath returns only the first matching node, which becomes the parent of the
                // new Valve element.
                element = (Element) xpath.evaluate("//Server/Service/Engine", document, XPathConstants.NODE);
            } else {
                element = (Element) xpath.evaluate("//Context", document, XPathConstants.NODE);
            }

            MessageMap attributes = new MessageMap();

            // Every request key becomes a valve attribute except the routing keys level,
            // contextRoot, serverId and serverName. A startDate or endDate equal to "00" is left
            // out rather than written. svcCtrlRuleId is kept, and the later lookups by rule id
            // depend on it being stored.
            for (String key : param.keyList()) {
                if (!key.equals("level")
                    && !key.equals("contextRoot")
                    && !key.equals("serverId")
                    && !key.equals("serverName")
                    && !(key.equals("startDate") && "00".equals(param.getString(key)))
                    && !(key.equals("endDate") && "00".equals(param.getString(key)))
                ) {
                    attributes.putString(key, param.getString(key));
                }
            }

            // className is set after the copy loop, so it overwrites any className that arrived in
            // the request.
            attributes.putString("className", "argo.server.valves.AccessFilterValve");

            XmlUtil.addNode(document, element, "Valve", attributes);

            // The edited document is written back to the same path it was read from.
            XmlUtil.writeXmlDocument(document, accessFilterLoc);

        } catch (Exception e) {
            // Any exception here ends only the file step. Its message becomes the file step
            // reason, and the JMX step below is still attempted.
            LOGGER.error("Failed to execute handler.", e);
            isSuccessToAddNode = false;
            reasonToFailToAddNode = e.getMessage();
        }

        // A negative pid skips the whole JMX step. Its flag then stays true, so only the file step
        // outcome can be reported.
        long pid = ProcessStatusManager.getProcessStatus(id).getPid();

        if (pid >= 0) {

            try {

                // The connector is closed in the finally block below, including on the early
                // return when the application cannot be found.
                conn = getJMXConnector(id);
                mbsc = conn.getMBeanServerConnection();

                // The rule id is bound as an XPath variable instead of being concatenated into the
                // expression, so quotes in the id cannot change the expression's structure.
                ArgoXPathVariableResolver variableResolver = new ArgoXPathVariableResolver();
                variableResolver.addVariable(new QName("svcCtrlRuleId"), svcCtrlRuleId);
                xpath.setXPathVariableResolver(variableResolver);

                if (!"S".equals(level)) {

                    // The Valve just added is found again in the in-memory document by its rule
                    // id. Its attributes are then copied onto the live valve further down.
                    XPathExpression xPathExpression = xpath.compile("//Context/Valve[@svcCtrlRuleId=$svcCtrlRuleId]");
                    element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);

                    // The prefix ends with ",J2EEApplication=", so contextRoot "shop" matches the
                    // web module named //localhost/shop but not //localhost/shopping. The first
                    // child that matches is used.
                    String applicationObjectNamePrefix = "Catalina:j2eeType=WebModule,name=//localhost/"
                        + contextRoot + ",J2EEApplication=";
                    boolean found = false;
                    // The Host MBean's children attribute is read as an array of ObjectNames and
                    // scanned for the matching web module.
                    ObjectName[] objectNames = (ObjectName[]) mbsc.getAttribute(
                        new ObjectName("Catalina:type=Host,host=localhost"), "children");
                    for (ObjectName objectName : objectNames) {
                        if (objectName.toString().startsWith(applicationObjectNamePrefix)) {
                            oName = objectName;
                            found = true;
                            break;
                        }
                    }

                    // This early return reports only this message. Any file step reason recorded
                    // above is not included in the response.
                    if (!found) {
                        returnPack.putString("failMessage", "Fail to find application.");
                        return returnPack;
                    }
                } else {
                    XPathExpression xPathExpression = xpath.compile("//Server/Service/Engine/Valve[@svcCtrlRuleId=$svcCtrlRuleId]");
                    element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);

                    // Server-wide valves are added to the Engine MBean rather than to a web
                    // module.
                    oName = new ObjectName("Catalina:type=Engine");
                }

                // addValve receives the valve class name and returns the new valve's object name
                // as a string. That string is used below to set each attribute.
                String valveName = (String) mbsc.invoke(oName, "addValve",
                    new String[]{"argo.server.valves.AccessFilterValve"}, new String[]{"java.lang.String"});

                // Every attribute of the XML element except className is pushed to the live valve
                // with one setAttribute call each. If a call fails partway, the attributes set
                // before it stay applied.
                NamedNodeMap resourceAttributes = element.getAttributes();
                for (int inx = 0; inx < resourceAttributes.getLength(); inx++) {
                    Node nodeAttribute = resourceAttributes.item(inx);
                    if (!"className".equals(nodeAttribute.getNodeName())) {
                        Attribute attribute = new Attribute(nodeAttribute.getNodeName(), nodeAttribute.getNodeValue());
                        mbsc.setAttribute(new ObjectName(valveName), attribute);
                    }
                }

            } catch (Exception e) {
                LOGGER.error("Failed to execute handler.", e);
                isSuccessToAddValve = false;

                // Some exceptions carry a null message; the cause's message (or, with no cause, the
                // exception's class name) is reported instead.
                if (e.getMessage() == null) {
                    reasonToFailToAddValve = e.getCause() == null ? e.toString() : e.getCause().getMessage();
                } else {
                    reasonToFailToAddValve = e.getMessage();
                }

            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (IOException ignore) {
                        // hide ignore exception
                    }
                }
            }
        }

        // When both steps succeed, no message is added. When one step fails, its own reason is
        // added. When both fail, the two reasons are joined as "1. file reason", a newline, then
        // "2. JMX reason".
        if (isSuccessToAddNode && !isSuccessToAddValve) {
            returnPack.putString("failMessage", reasonToFailToAddValve);
        } else if (!isSuccessToAddNode && isSuccessToAddValve) {
            returnPack.putString("failMessage", reasonToFailToAddNode);
        } else if (!isSuccessToAddNode && !isSuccessToAddValve) {
            returnPack.putString("failMessage", (new StringBuilder())
                .append("1. ").append(reasonToFailToAddNode)
                .append("\n")
                .append("2. ").append(reasonToFailToAddValve)
                .toString());
        }

        return returnPack;
    }

    /**
     * delete access filter valve.
     * @param param parameter.
     * @return result.
     */
    @RequestHandler(value = "/serviceControl/deleteValve")
    @SuppressWarnings({"PMD.ExcessiveMethodLength",
        "PMD.NPathComplexity",
        "PMD.CyclomaticComplexity",
        "PMD.NcssMethodCount"})
    public MessageMap deleteValve(MessageMap param) {

        MessageMap returnPack = new MessageMap();
        String svcCtrlRuleId = param.getString("svcCtrlRuleId");
        // contextRoot is read here for every level, but it is only used when the level is not "S".
        String level = param.getString("level");
        String contextRoot = param.getString("contextRoot");
        MBeanServerConnection mbsc = null;

        boolean isSuccessToDeleteNode = true;
        boolean isSuccessToRemoveValve = true;
        String reasonToFailToDeleteNode = "";
        String reasonToFailToRemoveValve = "";
        JMXConnector conn = null;

        String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
        String id = ArgoServerUtil.getArgoServer(param.getString("serverName")).getId();

        try {
            String accessFilterLoc = null;

            // The file is chosen exactly as in createValve, including the slash stripping and the
            // path check.
            if ("S".equals(level)) {
                accessFilterLoc = catalinaHome + "/conf/server.xml";
            } else {
                if (contextRoot.length() > 0 && contextRoot.startsWith("/")) {
                    contextRoot = contextRoot.substring(1, contextRoot.length());
                }
                String configBaseName = catalinaHome + "/conf/Catalina/localhost";
                accessFilterLoc = contextConfigLocation(configBaseName, contextRoot);
            }

            Document document = XmlUtil.createDocument(accessFilterLoc);

            // The rule id is bound as an XPath variable, so the lookup matches the attribute value
            // literally.
            ArgoXPathVariableResolver variableResolver = new ArgoXPathVariableResolver();
            variableResolver.addVariable(new QName("svcCtrlRuleId"), svcCtrlRuleId);
            XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setXPathVariableResolver(variableResolver);

            Element element = null;
            if ("S".equals(level)) {
                XPathExpression xPathExpression = xpath.compile("//Server/Service/Engine/Valve[@svcCtrlRuleId=$svcCtrlRuleId]");
                element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
            } else {
                XPathExpression xPathExpression = xpath.compile("//Context/Valve[@svcCtrlRuleId=$svcCtrlRuleId]");
                element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
            }
            // Only the first Valve element whose svcCtrlRuleId matches is removed from the
            // document.
            XmlUtil.deleteNode(element);

            XmlUtil.writeXmlDocument(document, accessFilterLoc);

        } catch (Exception e) {
            LOGGER.error("Failed to execute handler.", e);
            isSuccessToDeleteNode = false;
            reasonToFailToDeleteNode = e.getMessage();
        }

        // As in createValve, a negative pid skips the JMX step and leaves its flag true.
        long pid = ProcessStatusManager.getProcessStatus(id).getPid();

        if (pid >= 0) {

            try {

                conn = getJMXConnector(id);
                mbsc = conn.getMBeanServerConnection();
                ObjectName oName = null;
                String valveName = "";

                // For server-wide valves the Engine owns the valve, but the valve's own name still
                // has to be found among the registered valves.
                if ("S".equals(level)) {
                    oName = new ObjectName("Catalina:type=Engine");

                    // Every registered valve MBean is scanned. A server-level valve has no
                    // "context" key, and a match also needs the live svcCtrlRuleId attribute to
                    // equal the request's, which costs one getAttribute call per candidate.
                    Set<ObjectName> nameSet = mbsc.queryNames(new ObjectName("Catalina:type=Valve,*"), null);
                    for (ObjectName name : nameSet) {
                        Hashtable<java.lang.String, java.lang.String> htl = name.getKeyPropertyList();
                        if ("AccessFilterValve".equals(htl.get("name"))
                            && !htl.containsKey("context")
                            && svcCtrlRuleId.equals(mbsc.getAttribute(name, "svcCtrlRuleId"))) {
                            // The name is rebuilt from its keys, with seq included only when
                            // present. For example, seq 3 gives
                            // "Catalina:type=Valve,seq=3,name=AccessFilterValve". If no valve
                            // matches, valveName stays "" when removeValve is called.
                            valveName = "Catalina:type=Valve"
                                + (htl.containsKey("seq") ? (",seq=" + htl.get("seq")) : "")
                                + ",name=AccessFilterValve";
                            break;
                        }
                    }
                } else {
                    // The web module is located with the same prefix match used in createValve,
                    // and it becomes the owner passed to removeValve.
                    String applicationObjectNamePrefix = "Catalina:j2eeType=WebModule,name=//localhost/"
                        + contextRoot + ",J2EEApplication=";
                    boolean found = false;
                    ObjectName[] objectNames = (ObjectName[]) mbsc.getAttribute(
                        new ObjectName("Catalina:type=Host,host=localhost"), "children");
                    for (ObjectName objectName : objectNames) {
                        if (objectName.toString().startsWith(applicationObjectNamePrefix)) {
                            oName = objectName;
                            found = true;
                            break;
                        }
                    }

                    // This early return also drops any file step reason, and the connector is
                    // still closed in the finally block.
                    if (!found) {
                        returnPack.putString("failMessage", "Fail to find application.");
                        return returnPack;
                    }

                    // The query pattern is built from contextRoot while it still has no slash.
                    // This limits candidates to the valves of this context on localhost.
                    Set<ObjectName> nameSet = mbsc.queryNames(new ObjectName(
                        "Catalina:type=Valve,context=/" + contextRoot + ",host=localhost,*"), null);
                    // The slash is added back because the context key in valve names carries it.
                    // For example, "shop" becomes "/shop" to match the key's value.
                    contextRoot = "/" + contextRoot;
                    for (ObjectName name : nameSet) {
                        Hashtable<java.lang.String, java.lang.String> htl = name.getKeyPropertyList();
                        if ("AccessFilterValve".equals(htl.get("name"))
                            && htl.containsKey("context")
                            && contextRoot.equals(htl.get("context"))
                            && svcCtrlRuleId.equals(mbsc.getAttribute(name, "svcCtrlRuleId"))) {
                            // The slash is stripped and re-added around the root. For example,
                            // context /shop with seq 2 gives
                            // "Catalina:type=Valve,context=/shop,host=localhost,seq=2,name=AccessFilterValve".
                            valveName = "Catalina:type=Valve"
                                + ",context=/" + contextRoot.substring(1, contextRoot.length())
                                + ",host=localhost"
                                + (htl.containsKey("seq") ? (",seq=" + htl.get("seq")) : "")
                                + ",name=AccessFilterValve";
                            break;
                        }
                    }

                }

                // removeValve is called on the owning Engine or web module and receives the
                // valve's object name as a string.
                mbsc.invoke(
                    oName,
                    "removeValve",
                    new String[]{valveName},
                    new String[]{"java.lang.String"}
                );

            } catch (Exception e) {
                LOGGER.error("Failed to execute handler.", e);
                isSuccessToRemoveValve = false;

                // A null message falls back to the cause's message, or to the exception's class
                // name when there is no cause, as in createValve.
                if (e.getMessage() == null) {
                    reasonToFailToRemoveValve = e.getCause() == null ? e.toString() : e.getCause().getMessage();
                } else {
                    reasonToFailToRemoveValve = e.getMessage();
                }

            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (IOException ignore) {
                        // hide ignore exception
                    }
                }
            }

        }

        // The outcomes are merged exactly as in createValve: nothing on full success, one reason
        // when one step fails, both reasons numbered when both fail.
        if (isSuccessToDeleteNode && !isSuccessToRemoveValve) {
            returnPack.putString("failMessage", reasonToFailToRemoveValve);
        } else if (!isSuccessToDeleteNode && isSuccessToRemoveValve) {
            returnPack.putString("failMessage", reasonToFailToDeleteNode);
        } else if (!isSuccessToDeleteNode && !isSuccessToRemoveValve) {
            returnPack.putString("failMessage", (new StringBuilder())
                .append("1. ").append(reasonToFailToDeleteNode)
                .append("\n")
                .append("2. ").append(reasonToFailToRemoveValve)
                .toString());
        }

        return returnPack;
    }

    /**
     * update access filter valve.
     * @param param parameter.
     * @return result.
     */
    @RequestHandler(value = "/serviceControl/updateValve")
    @SuppressWarnings({"PMD.ExcessiveMethodLength",
        "PMD.NPathComplexity",
        "PMD.CyclomaticComplexity",
        "PMD.NcssMethodCount"})
    public MessageMap updateValve(MessageMap param) {

        MessageMap returnPack = new MessageMap();
        String level = param.getString("level");
        String svcCtrlRuleId = param.getString("svcCtrlRuleId");
        // contextRoot stays null at level "S". It is only assigned and used in the branches for
        // application-level valves.
        String contextRoot = null;

        MBeanServerConnection mbsc = null;
        String accessFilterLoc = null;
        Document document = null;
        XPath xpath = XPathFactory.newInstance().newXPath();
        Element element = null;

        boolean isSuccessToUpdateNode = true;
        boolean isSuccessToUpdateValve = true;
        String reasonToFailToUpdateNode = "";
        String reasonToFailToUpdateValve = "";
        JMXConnector conn = null;

        String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
        String id = ArgoServerUtil.getArgoServer(param.getString("serverName")).getId();

        try {
            if ("S".equals(level)) {
                accessFilterLoc = catalinaHome + "/conf/server.xml";
            } else {
                contextRoot = param.getString("contextRoot");
                if (contextRoot.length() > 0 && contextRoot.startsWith("/")) {
                    contextRoot = contextRoot.substring(1, contextRoot.length());
                }
                String configBaseName = catalinaHome + "/conf/Catalina/localhost";
                accessFilterLoc = contextConfigLocation(configBaseName, contextRoot);
            }

            document = XmlUtil.createDocument(accessFilterLoc);

            ArgoXPathVariableResolver variableResolver = new ArgoXPathVariableResolver();
            variableResolver.addVariable(new QName("svcCtrlRuleId"), svcCtrlRuleId);
            // The rule id in the request is both the lookup key here and one of the attributes
            // rewritten below.
            xpath.setXPathVariableResolver(variableResolver);

            if ("S".equals(level)) {
                XPathExpression xPathExpression = xpath.compile("//Server/Service/Engine/Valve[@svcCtrlRuleId=$svcCtrlRuleId]");
                element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
            } else {
                XPathExpression xPathExpression = xpath.compile("//Context/Valve[@svcCtrlRuleId=$svcCtrlRuleId]");
                element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
            }

            // Only this fixed list of attributes is refreshed from the request. Other request keys
            // are not written. A startDate or endDate of "00" skips its update call, so the stored
            // value is left untouched.
            XmlUtil.updateAttribute(element, "allowIp", param);
            XmlUtil.updateAttribute(element, "denyIp", param);
            if (!"00".equals(param.getString("startDate"))) {
                XmlUtil.updateAttribute(element, "startDate", param);
            }
            if (!"00".equals(param.getString("endDate"))) {
                XmlUtil.updateAttribute(element, "endDate", param);
            }
            XmlUtil.updateAttribute(element, "allowUrl", param);
            XmlUtil.updateAttribute(element, "denyUrl", param);
            XmlUtil.updateAttribute(element, "denyRedirectPage", param);
            XmlUtil.updateAttribute(element, "denyMessage", param);
            XmlUtil.updateAttribute(element, "filterType", param);
            XmlUtil.updateAttribute(element, "denyType", param);
            XmlUtil.updateAttribute(element, "svcCtrlRuleId", param);
            XmlUtil.updateAttribute(element, "svcCtrlRuleApplyId", param);

            // The file is written only after every attribute update has run. An exception in any
            // update leaves the file on disk unchanged.
            XmlUtil.writeXmlDocument(document, accessFilterLoc);

        } catch (Exception e) {
            LOGGER.error("Failed to execute handler.", e);
            isSuccessToUpdateNode = false;
            reasonToFailToUpdateNode = e.getMessage();
        }

        long pid = ProcessStatusManager.getProcessStatus(id).getPid();

        // A negative pid skips the live update, so only the file step outcome can be reported.
        if (pid >= 0) {

            try {

                conn = getJMXConnector(id);
                mbsc = conn.getMBeanServerConnection();

                // valveOName stays null if no registered valve matches the rule id and level.
                ObjectName valveOName = null;

                // The matching rules are the same as in deleteValve, but the matching ObjectName
                // is kept directly instead of being rebuilt from its keys.
                if ("S".equals(level)) {
                    Set<ObjectName> nameSet = mbsc.queryNames(new ObjectName("Catalina:type=Valve,*"), null);
                    for (ObjectName name : nameSet) {
                        Hashtable<java.lang.String, java.lang.String> htl = name.getKeyPropertyList();
                        if ("AccessFilterValve".equals(htl.get("name"))
                            && !htl.containsKey("context")
                            && svcCtrlRuleId.equals(mbsc.getAttribute(name, "svcCtrlRuleId"))) {
                            valveOName = name;
                            break;
                        }
                    }
                } else {
                    Set<ObjectName> nameSet = mbsc.queryNames(new ObjectName("Catalina:type=Valve,context=/"
                        + contextRoot + ",host=localhost,*"), null);
                    // The slash is added back so the root compares equal to the context key of
                    // valve names.
                    contextRoot = "/" + contextRoot;
                    for (ObjectName name : nameSet) {
                        Hashtable<java.lang.String, java.lang.String> htl = name.getKeyPropertyList();
                        if ("AccessFilterValve".equals(htl.get("name"))
                            && htl.containsKey("context")
                            && contextRoot.equals(htl.get("context"))
                            && svcCtrlRuleId.equals(mbsc.getAttribute(name, "svcCtrlRuleId"))) {
                            valveOName = name;
                            break;
                        }
                    }
                }

                // Every attribute of the updated element except className is pushed to the live
                // valve, not only the ones changed above. The element comes from the document
                // edited in the file step.
                NamedNodeMap resourceAttributes = element.getAttributes();
                for (int inx = 0; inx < resourceAttributes.getLength(); inx++) {
                    Node nodeAttribute = resourceAttributes.item(inx);
                    if (!"className".equals(nodeAttribute.getNodeName())) {
                        Attribute attribute = new Attribute(nodeAttribute.getNodeName(), nodeAttribute.getNodeValue());
                        mbsc.setAttribute(valveOName, attribute);
                    }
                }

            } catch (Exception e) {
                LOGGER.error("Failed to execute handler.", e);
                isSuccessToUpdateValve = false;

                // A null message falls back to the cause's message, or to the exception's class
                // name, as in the other handlers.
                if (e.getMessage() == null) {
                    reasonToFailToUpdateValve = e.getCause() == null ? e.toString() : e.getCause().getMessage();
                } else {
                    reasonToFailToUpdateValve = e.getMessage();
                }

            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (IOException ignore) {
                        // hide ignore exception
                    }
                }
            }

        }

        // The outcomes are merged into one failMessage in the same way as in createValve and
        // deleteValve.
        if (isSuccessToUpdateNode && !isSuccessToUpdateValve) {
            returnPack.putString("failMessage", reasonToFailToUpdateValve);
        } else if (!isSuccessToUpdateNode && isSuccessToUpdateValve) {
            returnPack.putString("failMessage", reasonToFailToUpdateNode);
        } else if (!isSuccessToUpdateNode && !isSuccessToUpdateValve) {
            returnPack.putString("failMessage", (new StringBuilder())
                .append("1. ").append(reasonToFailToUpdateNode)
                .append("\n")
                .append("2. ").append(reasonToFailToUpdateValve)
                .toString());
        }

        return returnPack;
    }

    /**
     * retrieve valve state.
     * @param param parameter.
     * @return valve state.
     */
    @RequestHandler(value = "/serviceControl/retrieveValveState")
    @SuppressWarnings({"PMD.ExcessiveMethodLength",
        "PMD.NPathComplexity",
        "PMD.CyclomaticComplexity",
        "PMD.NcssMethodCount"})
    public MessageMap retrieveValveState(MessageMap param) {
        MessageMap returnPack = new MessageMap();
        String level = param.getString("level");
        String svcCtrlRuleId = param.getString("svcCtrlRuleId");
        String contextRoot = param.getString("contextRoot");
        JMXConnector conn = null;

        // Unlike the other valve handlers, this one has no pid check and only a single try block.
        // Any failure, from connecting to parsing, falls through to one generic failMessage.
        try {
            String id = ArgoServerUtil.getArgoServer(param.getString("serverName")).getId();
            conn = getJMXConnector(id);
            MBeanServerConnection mbsc = conn.getMBeanServerConnection();

            String accessFilterLoc = "";
            if ("S".equals(level)) {
                ObjectName engineOName = new ObjectName("Catalina:type=Engine");
                // Here the path comes from the live Engine's baseDir attribute rather than from
                // the server's stored path.
                String baseDir = (String) mbsc.getAttribute(engineOName, "baseDir");
                accessFilterLoc = baseDir + "/conf/server.xml";
            } else {
                if (contextRoot.length() > 0 && contextRoot.startsWith("/")) {
                    contextRoot = contextRoot.substring(1, contextRoot.length());
                }
                ObjectName deployOName = new ObjectName("Catalina:type=Deployer,host=localhost");
                // The context descriptor folder is read from the Deployer MBean's configBaseName,
                // and contextConfigLocation checks it in the same way.
                String configBaseName = (String) mbsc.getAttribute(deployOName, "configBaseName");
                accessFilterLoc = contextConfigLocation(configBaseName, contextRoot);
            }

            Document document = XmlUtil.createDocument(accessFilterLoc);

            XPath xpath = XPathFactory.newInstance().newXPath();

            ArgoXPathVariableResolver variableResolver = new ArgoXPathVariableResolver();
            variableResolver.addVariable(new QName("svcCtrlRuleId"), svcCtrlRuleId);
            xpath.setXPathVariableResolver(variableResolver);

            Element element = null;
            if ("S".equals(level)) {
                XPathExpression xPathExpression = xpath.compile("//Server/Service/Engine/Valve[@svcCtrlRuleId=$svcCtrlRuleId]");
                element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
            } else {
                XPathExpression xPathExpression = xpath.compile("//Context/Valve[@svcCtrlRuleId=$svcCtrlRuleId]");
                element = (Element) xPathExpression.evaluate(document, XPathConstants.NODE);
            }

            // A rule that is missing from the configuration file gets its own message, before any
            // valve MBean is examined.
            if (element == null) {
                returnPack.putString("failMessage", "Fail to find <Valve> element.");
                return returnPack;
            }

            ObjectName valveOName = null;

            if ("S".equals(level)) {
                Set<ObjectName> nameSet = mbsc.queryNames(new ObjectName("Catalina:type=Valve,*"), null);
                for (ObjectName name : nameSet) {
                    Hashtable<java.lang.String, java.lang.String> htl = name.getKeyPropertyList();
                    if ("AccessFilterValve".equals(htl.get("name"))
                        && !htl.containsKey("context")
                        && svcCtrlRuleId.equals(mbsc.getAttribute(name, "svcCtrlRuleId"))) {
                        valveOName = name;
                        break;
                    }
                }
            } else {
                Set<ObjectName> nameSet = mbsc.queryNames(new ObjectName("Catalina:type=Valve,context=/"
                    + contextRoot + ",host=localhost,*"), null);
                contextRoot = "/" + contextRoot;
                for (ObjectName name : nameSet) {
                    Hashtable<java.lang.String, java.lang.String> htl = name.getKeyPropertyList();
                    if ("AccessFilterValve".equals(htl.get("name"))
                        && htl.containsKey("context")
                        && contextRoot.equals(htl.get("context"))
                        && svcCtrlRuleId.equals(mbsc.getAttribute(name, "svcCtrlRuleId"))) {
                        valveOName = name;
                        break;
                    }
                }
            }

            // Only the first registered valve that matches the rule id is read.
            String stateName = (String) mbsc.getAttribute(valveOName, "stateName");
            // A STARTED valve is reported as STARTED only when startDate is at or before now and
            // endDate is strictly after now. A missing date gives STOPPED. For example, with a
            // window from 08:00 to 18:00 today, a check at 18:00 exactly reports STOPPED.
            if ("STARTED".equals(stateName)) {
                String startDate = (String) mbsc.getAttribute(valveOName, "startDate");
                String endDate = (String) mbsc.getAttribute(valveOName, "endDate");
                // The dates are parsed as yyyyMMddHHmmss in the default time zone. A malformed
                // value throws ParseException, which ends in the generic failMessage.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date currentDate = new Date();
                if (startDate != null && sdf.parse(startDate).compareTo(currentDate) <= 0) {
                    if (endDate != null && sdf.parse(endDate).compareTo(currentDate) > 0) {
                        returnPack.putString("stateName", stateName);
                    } else {
                        returnPack.putString("stateName", "STOPPED");
                    }
                } else {
                    returnPack.putString("stateName", "STOPPED");
                }
            } else {
                // Any state other than STARTED is passed through unchanged, without a date check.
                returnPack.putString("stateName", stateName);
            }

        } catch (Exception e) {
            LOGGER.error("Failed to execute handler.", e);
            // Every failure gives this same message, and no stateName is added.
            returnPack.putString("failMessage", "Fail to find the attribute stateName of <Valve> element.");
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException ignore) {
                    // hide ignore exception
                }
            }
        }

        return returnPack;
    }

    /**
     * retrieve log file information.
     *
     * @param param request parameter
     * @return result
     */
    @SuppressWarnings({"PMD.NPathComplexity", "PMD.CyclomaticComplexity"})
    @RequestHandler(value = "/serviceControl/retrieveLogFile")
    public MessageMap retrieveLogFile(MessageMap param) {

        MessageMap result = new MessageMap();
        String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
        // Only today's file is read, and its name embeds the date as yyyy-MM-dd in the default
        // time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = sdf.format(new Date());
        String logFilePath = "";

        MessageMap logDirInfo = ArgoServerUtil.getLogDirInfo(catalinaHome);
        // A LOG_HOME entry from the server's log directory info overrides the default logs folder
        // under the server path.
        if (logDirInfo.containsKey("LOG_HOME")) {
            logFilePath = logDirInfo.getString("LOG_HOME") + "/access_filter_log." + dateString + ".txt";
        } else {
            logFilePath = catalinaHome + "/logs/access_filter_log." + dateString + ".txt";
        }

        BufferedReader bufferedReader = null;
        FileOutputStream fos = null;

        File logFile = new File(logFilePath);
        // If the file does not exist, the result comes back empty, with neither a logList nor a
        // failMessage.
        if (logFile.exists()) {
            try {
                List<MessageMap> logList = new ArrayList<MessageMap>();
                bufferedReader = new BufferedReader(new FileReader(logFile));
                String line = bufferedReader.readLine();

                while (line != null) {

                    StringTokenizer st = new StringTokenizer(line, " ");
                    while (st.countTokens() >= 6) {
                        // Each record is six space-separated tokens: time, address, url, method,
                        // rule id and apply id, and a line may hold several records; a trailing
                        // part shorter than a record is not listed (the line is still copied to
                        // the ".gathered" file). The time is
                        // the file's date without dashes followed by the token without colons. For
                        // example, 13:05:09 becomes 130509 after the eight date digits, matching
                        // the yyyyMMddHHmmss form.
                        String time = dateString.replaceAll("-", "") + st.nextToken().replaceAll(":", "");
                        String address = st.nextToken();
                        String url = st.nextToken();
                        String method = st.nextToken();
                        String svcCtrlRuleId = st.nextToken();
                        String svcCtrlRuleApplyId = st.nextToken();

                        MessageMap log = new MessageMap();
                        log.putString("time", time);
                        log.putString("address", address);
                        log.putString("url", url);
                        log.putString("method", method);
                        log.putString("svcCtrlRuleId", svcCtrlRuleId);
                        log.putString("svcCtrlRuleApplyId", svcCtrlRuleApplyId);
                        logList.add(log);
                    }

                    // The raw line is appended to the gathered file after it is parsed, whether or
                    // not any records were found in it.
                    FileUtil.append(logFilePath + ".gathered", line);

                    line = bufferedReader.readLine();
                }

                // logList is set only after the whole file has been read. An IOException partway
                // leaves it out and sets failMessage instead.
                result.putMessageMapList("logList", logList);
                // Opening the stream without the append flag truncates the log to zero length. The
                // next call therefore sees only entries written after this one, while the earlier
                // lines survive in the ".gathered" file.
                fos = new FileOutputStream(logFilePath);
            } catch (IOException e) {
                LOGGER.error("Failed to execute handler.", e);
                result.putString("failMessage", "Fail to get log files.");
            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ignore) {
                    // hide ignore exception
                }
            }
        }
        return result;
    }

    /**
     * build the location of the context descriptor inside the config base folder.
     *
     * @param configBaseName config base folder.
     * @param contextRoot context root without leading slash.
     * @return location of the context descriptor.
     * @throws IOException if the location is outside the config base folder.
     */
    private static String contextConfigLocation(String configBaseName, String contextRoot) throws IOException {
        // An empty context root maps to ROOT.xml, and any other root maps to its name plus ".xml".
        String fileName = ("".equals(contextRoot) ? "ROOT" : contextRoot) + ".xml";
        // Both paths are made absolute and normalized before the comparison. For example, with
        // base /srv/conf/Catalina/localhost, root "../../server" resolves to /srv/conf/server.xml,
        // which does not start with the base, so an IOException is thrown. Root "a/b" stays inside
        // the base and is accepted as a/b.xml.
        Path base = new File(configBaseName).toPath().toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Invalid context root: " + contextRoot);
        }
        // The returned string joins the unnormalized folder and file name. Only the normalized
        // form was checked above.
        return configBaseName + "/" + fileName;
    }

    /**
     * JMXConnection operation.
     *
     * @param id is a needed parameter.
     * @return JMXConnector is a return value.
     * @throws Exception the exception.
     * @throws IOException the exception.
     */
    private JMXConnector getJMXConnector(String id) throws Exception, IOException {
        // The connector is keyed by server id. Each caller in this class closes the returned
        // connector in its own finally block.
        return JMXConnection.getConnection(id);
    }
}
