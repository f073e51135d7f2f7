package argo.node.agent.server.util;

import argo.agent.common.message.MessageMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers for the servers' XML configuration files (not namespace aware).
 */
public class XmlUtil {

	/**
	 * Parses the file. The document's base URI is the file's URI, so it can be written back there.
	 */
	public static Document createDocument(String path) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
	}

	public static void writeXmlDocument(Document document, String path) throws Exception {
		try (OutputStream out = new FileOutputStream(path)) {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		}
	}

	/**
	 * Appends a new element named tag to parent, with one attribute per non-null value of attributes.
	 */
	public static void addNode(Document document, Element parent, String tag, MessageMap attributes) {
		Element element = document.createElement(tag);
		for (String key : attributes.keyList()) {
			updateAttribute(element, key, attributes.getString(key));
		}
		parent.appendChild(element);
	}

	/**
	 * Sets the attribute to the value held under the same name; leaves it as it is when there is none.
	 */
	public static void updateAttribute(Element element, String name, MessageMap values) {
		updateAttribute(element, name, values.getString(name));
	}

	/**
	 * Sets the attribute; a null value leaves it as it is.
	 */
	public static void updateAttribute(Element element, String name, String value) {
		if (value != null) {
			element.setAttribute(name, value);
		}
	}

	/**
	 * Removes the node from its parent; null is ignored.
	 */
	public static void deleteNode(Node node) {
		if (node != null) {
			node.getParentNode().removeChild(node);
		}
	}

}
