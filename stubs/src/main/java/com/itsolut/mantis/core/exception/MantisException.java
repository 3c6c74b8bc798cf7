/* Stand-in for the unserved Mantis Mylyn connector API: a failure of a Mantis call. */
package com.itsolut.mantis.core.exception;

public class MantisException extends Exception {

    private static final long serialVersionUID = 1L;

    public MantisException(String message) {
        super(message);
    }

    public MantisException(Throwable cause) {
        super(cause);
    }

    public MantisException(String message, Throwable cause) {
        super(message, cause);
    }
}
