/*
 * Supplies XPath variable values from a map filled by addVariable. Adding a name again replaces
 * its value, and an unregistered name resolves to null.
 */
package argo.node.agent.server.resolver;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathVariableResolver;

public class ArgoXPathVariableResolver implements XPathVariableResolver {

	private Map<QName, Object> variableMap = new HashMap<QName, Object>();

	public void addVariable(QName name, Object object) {
		variableMap.put(name, object);
	}

	@Override
	public Object resolveVariable(QName variableName) {
		return variableMap.get(variableName);
	}

}
