package argo.node.agent.server.enterprise.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * What every element of enterprise.xml that the enterprise tabs edit has: id and type attributes and a
 * text of properties lines ("key = value", one a line).
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ArgoEEElement {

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
