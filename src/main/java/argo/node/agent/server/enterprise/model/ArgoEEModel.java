package argo.node.agent.server.enterprise.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A server's conf/enterprise.xml: an optional TransactionManager, then its Resource and Container
 * elements. Every other child (the Deployments entries ApplicationHandler writes) is kept as it was
 * read, so rewriting the file keeps them. A list is null when the file has none of its elements.
 */
@XmlRootElement(name = "enterprise")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "transactionManager", "resource", "container", "others" })
public class ArgoEEModel {

	@XmlElement(name = "TransactionManager")
	private TransactionManager transactionManager;
	@XmlElement(name = "Resource")
	private List<Resource> resource;
	@XmlElement(name = "Container")
	private List<Container> container;
	@XmlAnyElement
	private List<Object> others;

	public TransactionManager getTransactionManager() {
		return transactionManager;
	}

	public void setTransactionManager(TransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public List<Resource> getResource() {
		return resource;
	}

	public void setResource(List<Resource> resource) {
		this.resource = resource;
	}

	public List<Container> getContainer() {
		return container;
	}

	public void setContainer(List<Container> container) {
		this.container = container;
	}
}
