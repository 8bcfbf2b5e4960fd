/*
 * Checked exception for version problems, carrying a message and optionally a cause.
 */
package com.telsaria.studio.backend.project;

public class VersionException extends Exception {
    public VersionException(String message) {
        super(message);
    }

    public VersionException(String message, Throwable cause) {
        super(message, cause);
    }
}
