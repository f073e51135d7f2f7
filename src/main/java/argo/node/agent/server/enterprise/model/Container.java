package argo.node.agent.server.enterprise.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * A Container element (id and type attributes) of enterprise.xml, an EJB container such as STATELESS;
 * its text is properties lines.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Container {

	@XmlAttribute
	private String id;
	@XmlAttribute
	private String type;
	@XmlValue
	private String textContent;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTextContent() {
		return textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}
}
