/*
 * Chain-of-responsibility base for process status checks: validate walks the chain until a
 * validator's supportValidate accepts the ProcessStatus. Only that validator then runs doValidate,
 * and doRecovery as well when the status asks for recovery. setNext appends at the tail, so
 * validators are tried in the order they were added.
 */
package argo.node.agent.server.status.validator;

import argo.node.agent.server.status.ProcessStatus;
import argo.node.agent.server.status.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStatusValidator implements StatusValidator {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(AbstractStatusValidator.class);
	private StatusValidator next = null;

	@Override
	public void setNext(StatusValidator statusValidator) {
		if (next == null)
			next = statusValidator;
		else
			next.setNext(statusValidator);
	}

	@Override
	public StatusValidator getNext() {
		return next;
	}

	@Override
	public void validate(ProcessStatus processStatus) {
		// An exception from the accepting validator or from a later link is caught here and not
		// passed to the caller.
		try {
			if (supportValidate(processStatus)) {
				validateInternal(processStatus);
			} else {
				if (getNext() != null) {
					getNext().validate(processStatus);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * ValidationStatus reads RUNNING while the checks run and TERMINATED afterwards, even if they
	 * throw; a thrown exception leaves the process status UNDEFINED.
	 */
	protected void validateInternal(ProcessStatus processStatus) {
		try {
			processStatus.setValidationStatus(ValidationStatus.RUNNING);
			doValidate(processStatus);
			if (processStatus.isRecovery()) {
				doRecovery(processStatus);
			}
		} catch (Exception ex) {
			LOGGER.error("", ex);
			processStatus.setStatus(Status.UNDEFINED);
		} finally {
			processStatus.setValidationStatus(ValidationStatus.TERMINATED);
		}
	}

	protected abstract boolean supportValidate(ProcessStatus processStatus);

	protected abstract void doValidate(ProcessStatus processStatus);

	protected abstract void doRecovery(ProcessStatus processStatus);
}
