/*
 * Unchecked exception carrying a fixed message about background-thread access to UI shared state.
 */
package com.telsaria.studio.ui.exception;

public class IllegalConcurrentAccessException extends RuntimeException {

    public IllegalConcurrentAccessException() {
        super("UI Shared state was accessed from a background thread");
    }
}
