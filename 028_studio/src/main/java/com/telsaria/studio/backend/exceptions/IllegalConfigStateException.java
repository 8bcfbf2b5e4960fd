/*
 * Unchecked exception that carries only a message text.
 */
package com.telsaria.studio.backend.exceptions;

public class IllegalConfigStateException extends RuntimeException {

    public IllegalConfigStateException(String msg) {
        super(msg);
    }
}
