/*
 * Unchecked exception carrying a message and an optional cause, so callers need not declare or
 * catch it.
 */
package com.drametix.pki.exceptions;

public class ApplicationRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1;

    public ApplicationRuntimeException(String msg) {
        super(msg);
    }

    public ApplicationRuntimeException(String msg, Throwable e) {
        super(msg, e);
    }
}
