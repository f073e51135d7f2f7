/*
 * Wraps a failure as a RuntimeException, with or without a message, so callers need not declare
 * it.
 */
package argo.common.exception;

/**
 * Unchecked failure of an agent operation.
 */
public class ArgoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ArgoException(String message, Throwable cause) {
		super(message, cause);
	}

	public ArgoException(Throwable cause) {
		super(cause);
	}
}
