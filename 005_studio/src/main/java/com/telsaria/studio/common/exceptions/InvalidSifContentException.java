/*
 * Unchecked exception with a message, so callers need not declare it.
 */
package com.telsaria.studio.common.exceptions;

public class InvalidSifContentException extends RuntimeException {
    public InvalidSifContentException(String message) {
        super(message);
    }
}
