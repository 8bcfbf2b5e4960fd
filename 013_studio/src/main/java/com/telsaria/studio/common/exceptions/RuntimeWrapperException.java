/*
 * Unchecked exception that always takes a message, with or without a cause.
 */
package com.telsaria.studio.common.exceptions;

public class RuntimeWrapperException extends RuntimeException{
    public RuntimeWrapperException(String message) {
        super(message);
    }

    public RuntimeWrapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
