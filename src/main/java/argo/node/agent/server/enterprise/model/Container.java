package argo.node.agent.server.enterprise.model;

/**
 * A Container element of enterprise.xml, an EJB container such as STATELESS.
 */
public class Container extends ArgoEEElement {
}
