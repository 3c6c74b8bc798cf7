/* Stand-in for the unserved Mantis Mylyn connector API: a failure on this side, before the server answered (no connection, bad URL). */
package com.itsolut.mantis.core.exception;

public class MantisLocalException extends MantisException {

    private static final long serialVersionUID = 1L;

    public MantisLocalException(String message, Throwable cause) {
        super(message, cause);
    }
}
