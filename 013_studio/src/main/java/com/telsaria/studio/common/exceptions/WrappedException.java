/*
 * Unchecked exception that only wraps a given cause.
 */
package com.telsaria.studio.common.exceptions;

public class WrappedException extends RuntimeException {
    public WrappedException(Throwable cause) {
        super(cause);
    }
}
