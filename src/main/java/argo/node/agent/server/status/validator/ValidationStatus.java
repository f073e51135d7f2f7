/*
 * Phase of a single check, which validateInternal moves to RUNNING and then to TERMINATED.
 */
package argo.node.agent.server.status.validator;

public enum ValidationStatus
{
  UNDEFINED, 
  RUNNING, 
  TERMINATED;
}
