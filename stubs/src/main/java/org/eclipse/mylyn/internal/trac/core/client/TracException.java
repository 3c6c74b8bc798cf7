// Stand-in for the unserved Mylyn Trac connector API: the failure of a call to a Trac repository.
package org.eclipse.mylyn.internal.trac.core.client;

public class TracException extends Exception {

	private static final long serialVersionUID = 1L;

	public TracException(String message) {
		super(message);
	}

	public TracException(Throwable cause) {
		super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}
}
