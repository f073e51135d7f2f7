/*
 * Contract for a linked chain of validators: setNext links the chain and validate checks one
 * ProcessStatus.
 */
package argo.node.agent.server.status.validator;

import argo.node.agent.server.status.ProcessStatus;

public abstract interface StatusValidator {
	public abstract StatusValidator getNext();

	public abstract void setNext(StatusValidator statusValidator);

	public abstract void validate(ProcessStatus processStatus);
}
