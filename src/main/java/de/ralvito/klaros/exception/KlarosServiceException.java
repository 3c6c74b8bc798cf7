/*
 * Checked exception for service failures, built from a message, a cause or both; callers must
 * catch or declare it.
 */
package de.ralvito.klaros.exception;

/**
 * Checked exception for failures of an external service.
 */
public class KlarosServiceException extends Exception {

	private static final long serialVersionUID = 2716095624830271493L;

	public KlarosServiceException(String message) {
		super(message);
	}

	public KlarosServiceException(Throwable cause) {
		super(cause);
	}

	public KlarosServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
