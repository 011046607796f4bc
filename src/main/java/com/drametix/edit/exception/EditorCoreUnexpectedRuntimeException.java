/*
 * Unchecked exception with a message and cause, built like EditorCoreRuntimeException but of its
 * own type, so callers can catch the two apart.
 */
package com.drametix.edit.exception;

public class EditorCoreUnexpectedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EditorCoreUnexpectedRuntimeException(String message, Throwable e) {
        super(message, e);
    }

}
