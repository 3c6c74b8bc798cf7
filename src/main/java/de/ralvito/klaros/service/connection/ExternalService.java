package de.ralvito.klaros.service.connection;

import de.ralvito.klaros.exception.KlarosServiceException;

/**
 * An external service that a {@link BaseExternalServiceConnection} logs in to.
 */
public interface ExternalService {

	boolean login(String loginUsername, String loginPassword) throws KlarosServiceException;

	/**
	 * @return true if the project configured for this service exists.
	 */
	boolean isProjectValid();
}
