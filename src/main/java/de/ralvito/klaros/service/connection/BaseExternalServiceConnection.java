/*
 * Keeps the service, the last credential given and a status that login attempts drive.
 * connectService stores the credential first, then sets AUTHENTICATED or CONNECTED from the login
 * result, or NOT_CONNECTED on failure; reconnectService replays the stored credential. Subclasses
 * set TERMINATED through the protected setter.
 */
package de.ralvito.klaros.service.connection;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.credential.ExternalServiceCredential;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of connections to external services: holds the service, the credential and the
 * connection status.
 */
public abstract class BaseExternalServiceConnection implements Serializable {

	private static final long serialVersionUID = 4412760311582839127L;

	private static final Logger LOG = LoggerFactory.getLogger(BaseExternalServiceConnection.class);

	private final ExternalService service;

	private ExternalServiceCredential credential;

	/**
	 * Every new connection begins NOT_CONNECTED.
	 */
	private ExternalServiceConnectionStatus connectionStatus = ExternalServiceConnectionStatus.NOT_CONNECTED;

	protected BaseExternalServiceConnection(ExternalService service, ExternalServiceCredential credential) {
		this.service = service;
		this.credential = credential;
	}

	/**
	 * Logs in to the service with the given credential, which is kept for reconnecting.
	 */
	public ExternalServiceConnectionStatus connectService(ExternalServiceCredential authentication) {
		// Stored before logging in, so a failed attempt still replaces the credential that
		// reconnectService will reuse.
		credential = authentication;
		try {
			// A true result from login means a user is logged in; false means the service answered
			// without authenticating, which gives CONNECTED.
			if (service.login(authentication.getUsername(), authentication.getPassword())) {
				setConnectionStatusAuthenticated();
			} else {
				setConnectionStatusConnected();
			}
		} catch (KlarosServiceException | RuntimeException e) {
			LOG.warn("Unable to connect service", e);
			connectionStatus = ExternalServiceConnectionStatus.NOT_CONNECTED;
		}
		return connectionStatus;
	}

	/**
	 * Logs in again with the stored credential.
	 */
	public void reconnectService() {
		connectService(credential);
	}

	public ExternalService getService() {
		return service;
	}

	public ExternalServiceConnectionStatus getConnectionStatus() {
		return connectionStatus;
	}

	protected void setConnectionStatusConnected() {
		connectionStatus = ExternalServiceConnectionStatus.CONNECTED;
	}

	protected void setConnectionStatusAuthenticated() {
		connectionStatus = ExternalServiceConnectionStatus.AUTHENTICATED;
	}

	protected void setConnectionStatusTerminated() {
		connectionStatus = ExternalServiceConnectionStatus.TERMINATED;
	}
}
