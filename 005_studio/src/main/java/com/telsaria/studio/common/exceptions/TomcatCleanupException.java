/*
 * Unchecked wrapper around a cause; its message is taken from the cause.
 */
package com.telsaria.studio.common.exceptions;

public class TomcatCleanupException extends RuntimeException {

    public TomcatCleanupException(Throwable cause) {
        super(cause);
    }
}
