package argo.agent.common.exception;

/**
 * Unchecked failure of an agent operation. Its message goes back to the Manager as the failure
 * message of the reply.
 */
public class RuntimeAgentException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RuntimeAgentException(String message) {
		super(message);
	}

	public RuntimeAgentException(Throwable cause) {
		super(cause);
	}

	public RuntimeAgentException(String message, Throwable cause) {
		super(message, cause);
	}
}
