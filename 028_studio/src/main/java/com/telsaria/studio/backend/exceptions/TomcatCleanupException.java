/*
 * Unchecked exception that only wraps an underlying cause.
 */
package com.telsaria.studio.backend.exceptions;

public class TomcatCleanupException extends RuntimeException {
    public TomcatCleanupException(Throwable e) {
        super(e);
    }
}
