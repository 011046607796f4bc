/*
 * Unchecked counterpart of CryptographyException with the same four constructors. It extends
 * RuntimeException, so it can be thrown without a throws clause.
 */
package com.drametix.pki.exceptions;

public class CryptographyRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CryptographyRuntimeException() {
        super();
    }

    public CryptographyRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public CryptographyRuntimeException(String msg) {
        super(msg);
    }

    public CryptographyRuntimeException(Throwable cause) {
        super(cause);
    }
}
