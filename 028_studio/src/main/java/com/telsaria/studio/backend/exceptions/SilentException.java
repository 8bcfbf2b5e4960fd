/*
 * Unchecked exception with a message plus an optional description and a flag for showing a
 * notification; each constructor sets at most one of the two extras.
 */
package com.telsaria.studio.backend.exceptions;

/**
 * Exception part of which can be shown as balloon.
 */
public class SilentException extends RuntimeException {
    private String description;
    /**
     * Defaults to true, so only the boolean constructor can turn the notification off.
     */
    private boolean isShowNotification = true;

    public SilentException(String message) {
        super(message);
    }

    public SilentException(String message, boolean isShowNotification) {
        super(message);
        this.isShowNotification = isShowNotification;
    }

    public SilentException(String message, String description) {
        super(message);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public boolean isShowNotification() {
        return isShowNotification;
    }
}
