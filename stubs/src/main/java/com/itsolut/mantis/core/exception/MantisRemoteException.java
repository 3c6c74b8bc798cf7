/* Stand-in for the unserved Mantis Mylyn connector API: an error the Mantis server answered with (its message, e.g. "Access denied"). */
package com.itsolut.mantis.core.exception;

public class MantisRemoteException extends MantisException {

    private static final long serialVersionUID = 1L;

    public MantisRemoteException(String message) {
        super(message);
    }
}
