package com.telsaria.studio.ui.exceptionhandling;

/**
 * Unchecked exception with a fixed message and no cause.
 */
public class SharedStateAccessException extends RuntimeException {

    public SharedStateAccessException() {
        super("UI Shared state was accessed from a background thread");
    }
}
