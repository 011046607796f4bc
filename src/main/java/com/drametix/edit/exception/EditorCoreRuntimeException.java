/*
 * Unchecked exception that wraps a message and its cause, so methods can throw it without a throws
 * clause.
 */
package com.drametix.edit.exception;

public class EditorCoreRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EditorCoreRuntimeException(String message, Throwable e) {
        super(message, e);
    }

}
