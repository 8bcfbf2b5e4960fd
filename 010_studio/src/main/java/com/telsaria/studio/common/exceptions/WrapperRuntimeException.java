/*
 * Unchecked exception that only wraps a cause and takes its message from it.
 */
package com.telsaria.studio.common.exceptions;

public class WrapperRuntimeException extends RuntimeException {
    public WrapperRuntimeException(Throwable cause) {
        super(cause);
    }
}
