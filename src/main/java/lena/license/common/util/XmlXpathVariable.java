package lena.license.common.util;

/**
 * A name and value bound to an XPath variable ($name) by XmlUtil.xpathEvaluate.
 */
public class XmlXpathVariable {

	private final String name;
	private final String value;

	public XmlXpathVariable(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
