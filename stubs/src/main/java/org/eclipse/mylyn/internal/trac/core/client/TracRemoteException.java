// Stand-in for the unserved Mylyn Trac connector API: an error the repository reported for a call
// it received (for instance "Ticket 7 does not exist.").
package org.eclipse.mylyn.internal.trac.core.client;

public class TracRemoteException extends TracException {

	private static final long serialVersionUID = 1L;

	public TracRemoteException(String message) {
		super(message);
	}
}
