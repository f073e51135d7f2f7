package argo.node.agent.server.enterprise.model;

/**
 * A Resource element of enterprise.xml: a resource adapter, a JMS factory or destination...
 */
public class Resource extends ArgoEEElement {
}
