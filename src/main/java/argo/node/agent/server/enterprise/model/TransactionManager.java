package argo.node.agent.server.enterprise.model;

/**
 * The TransactionManager element of enterprise.xml.
 */
public class TransactionManager extends ArgoEEElement {
}
