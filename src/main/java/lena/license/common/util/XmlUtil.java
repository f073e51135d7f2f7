/*
 * DOM and XPath helpers: parse a file or a string into a Document, read it with XPath or by tag
 * name, append child elements, and write it back as indented XML. Parsing and writing failures are
 * wrapped in RuntimeException, so callers handle no checked exceptions there. xpathEvaluate is the
 * exception and still throws XPathExpressionException.
 */
package lena.license.common.util;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlUtil {

	/**
	 * Parses the file; any failure is rethrown unchecked.
	 */
	public static Document createDocument(String path) {
		try {
			// The default DocumentBuilderFactory is not namespace aware, so element names are
			// matched as written, prefixes included.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		} catch (Exception e) {
			throw new RuntimeException("Can not parse " + path, e);
		}
	}

	public static Document createDocumentWithXmlString(String xml) {
		try {
			// The string is read as characters, so an encoding named in its XML declaration does
			// not change how it is decoded.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new RuntimeException("Can not parse xml string", e);
		}
	}

	/**
	 * Evaluates the expression with the given variables bound as $name.
	 */
	public static Object xpathEvaluate(String expression, Node node, QName returnType, XPath xpath, XmlXpathVariable... variables)
			throws XPathExpressionException {
		// If two variables share a name, the later one wins.
		final Map<String, String> values = new HashMap<String, String>();
		for (XmlXpathVariable variable : variables) {
			values.put(variable.getName(), variable.getValue());
		}
		// This resolver replaces any resolver already on xpath and stays set after the call, so a
		// later use of the same XPath still sees these values. A variable's namespace is ignored;
		// only its local part is looked up.
		xpath.setXPathVariableResolver(name -> values.get(name.getLocalPart()));
		return xpath.evaluate(expression, node, returnType);
	}

	/**
	 * @return text of the first descendant element with the tag name, null when there is none
	 */
	public static String getValueByTagName(Element element, String tagName) {
		// This searches all descendants in document order, not only direct children, and
		// getTextContent joins the text of every node below the match.
		NodeList nodeList = element.getElementsByTagName(tagName);
		return nodeList.getLength() == 0 ? null : nodeList.item(0).getTextContent();
	}

	public static Element createNodeToParent(Element parent, String name) {
		// The element is created by the parent's own document, because DOM refuses to append a
		// node that belongs to another document.
		Element element = parent.getOwnerDocument().createElement(name);
		parent.appendChild(element);
		return element;
	}

	public static Element createNodeToParent(Element parent, String name, String text) {
		Element element = createNodeToParent(parent, name);
		// setTextContent removes any children. A null or empty text leaves the new element empty.
		element.setTextContent(text);
		return element;
	}

	public static void writeXmlDocument(Document document, String path) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// INDENT adds line breaks; how far lines are indented depends on the transformer
			// implementation.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(new File(path)));
		} catch (Exception e) {
			throw new RuntimeException("Can not write " + path, e);
		}
	}
}
