/*
 * Unchecked exception that carries only a message.
 */
package com.telsaria.studio.common.exceptions;

public class ValidationException extends RuntimeException {
    public ValidationException(String message) {
        super(message);
    }
}
