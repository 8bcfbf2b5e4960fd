package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

/**
 * Event for showing notifications across entire GUI.
 */
@AsyncEvent
public class NotificationEvent {

    /**
     * Severity of the notification; INFO is used when none is given.
     */
    public enum Type {
        INFO,
        WARNING,
        ERROR
    }

    private String caption;
    private String message;
    /**
     * Default for the two-argument constructor; the three-argument one overwrites it.
     */
    private Type type = Type.INFO;

    /**
     * Create notification event with default INFO type
     * @param caption Notification caption
     * @param message Notification message
     */
    public NotificationEvent(String caption, String message) {
        this.caption = caption;
        this.message = message;
    }

    /**
     * Create notification event with specified type
     * @param caption Notification caption
     * @param message Notification message
     * @param type Notification type
     */
    public NotificationEvent(String caption, String message, Type type) {
        this.caption = caption;
        this.message = message;
        // A null type is stored as is, with no fallback to INFO here.
        this.type = type;
    }

    public String getCaption() {
        return caption;
    }

    public String getMessage() {
        return message;
    }

    public Type getType() {
        return type;
    }
}
