package de.ralvito.klaros.exception;

/**
 * Thrown when the program reaches a state that should not be possible.
 */
public class KlarosImpossibleRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -3958210482250391754L;

	public KlarosImpossibleRuntimeException(String message) {
		super(message);
	}
}
