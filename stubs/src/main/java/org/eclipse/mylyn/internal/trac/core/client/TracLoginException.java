// Stand-in for the unserved Mylyn Trac connector API: the repository refused the credentials.
package org.eclipse.mylyn.internal.trac.core.client;

public class TracLoginException extends TracException {

	private static final long serialVersionUID = 1L;

	public TracLoginException(String message) {
		super(message);
	}
}
