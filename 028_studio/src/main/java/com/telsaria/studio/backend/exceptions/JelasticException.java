/*
 * Unchecked exception built from a message, optionally with the underlying cause attached.
 */
package com.telsaria.studio.backend.exceptions;

public class JelasticException extends RuntimeException {

    public JelasticException(String msg) {
        super(msg);
    }

    public JelasticException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
