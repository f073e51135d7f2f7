/*
 * Declares a Resource subtype that adds no fields or methods.
 */
package argo.node.agent.server.enterprise.model;

public class ConnectionManager extends Resource {}
