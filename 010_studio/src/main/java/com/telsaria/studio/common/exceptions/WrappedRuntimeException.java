/*
 * Unchecked exception built from a message, with an optional cause that it wraps.
 */
package com.telsaria.studio.common.exceptions;

public class WrappedRuntimeException extends RuntimeException {

    public WrappedRuntimeException(String message) {
        super(message);
    }

    public WrappedRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
