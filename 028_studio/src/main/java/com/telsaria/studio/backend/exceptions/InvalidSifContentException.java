/*
 * Checked exception that carries only a message text.
 */
package com.telsaria.studio.backend.exceptions;

public class InvalidSifContentException extends Exception {

    public InvalidSifContentException(String message) {
        super(message);
    }
}
