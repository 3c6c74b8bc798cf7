package de.ralvito.klaros.service.credential;

import java.io.Serializable;

/**
 * The credential used to log in to an external service: a user name and a password or token.
 */
public class ExternalServiceCredential implements Serializable {

	private static final long serialVersionUID = -6307167463364711204L;

	private final String username;

	private final String password;

	public ExternalServiceCredential(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * @return The password, or the token for services that authenticate with a token.
	 */
	public String getPassword() {
		return password;
	}
}
