/* Stand-in for the unserved Mantis Mylyn connector API: the server has no ticket with the asked id. */
package com.itsolut.mantis.core.exception;

public class TicketNotFoundException extends MantisRemoteException {

    private static final long serialVersionUID = 1L;

    public TicketNotFoundException(String message) {
        super(message);
    }
}
