/*
 * Checked exception that carries only a message.
 */
package com.telsaria.studio.common.exceptions;

public class GenericException extends Exception {
    public GenericException(String message) {
        super(message);
    }
}
