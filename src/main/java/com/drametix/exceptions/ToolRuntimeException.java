/*
 * Unchecked exception that carries a message and an optional cause, for failures the tool raises
 * at runtime.
 */
package com.drametix.exceptions;

/**
 * Clase general de las excepciones de runtime.
 */
public class ToolRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ToolRuntimeException(String msg) {
        super(msg);
    }

    public ToolRuntimeException(String msg, Throwable t) {
        super(msg, t);
    }

    @Override
    public String toString() {
        // Shows both message and cause; when there is no cause, String.format renders it as
        // "(cause: null)".
        return "ToolRuntimeException: " + String.format("%s (cause: %s)", getMessage(), getCause());
    }
}
