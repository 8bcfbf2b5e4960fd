/*
 * Unchecked exception with one fixed message about UI state accessed from a background thread.
 */
package com.telsaria.studio.backend.exceptions.handling;

public class IllegalConcurrentAccessException extends RuntimeException {

    public IllegalConcurrentAccessException() {
        super("UI Shared state was accessed from a background thread");
    }
}
