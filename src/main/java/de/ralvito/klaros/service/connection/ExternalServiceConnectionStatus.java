package de.ralvito.klaros.service.connection;

/**
 * The status of a connection to an external service.
 */
public enum ExternalServiceConnectionStatus {
	/** No successful login yet, or the last one failed. */
	NOT_CONNECTED,
	/** The service answered, but no user is authenticated. */
	CONNECTED,
	/** A user is logged in. */
	AUTHENTICATED,
	/** The service was terminated. */
	TERMINATED
}
