/*
 * Checked exception that wraps a message and its cause, so callers must declare or catch it.
 */
package com.drametix.edit.exception;

public class EditorCoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public EditorCoreException(String message, Throwable e) {
        super(message, e);
    }

}
