/*
 * EventAnnotation-marked notification with a title, a message and a severity of INFO, WARNING or
 * ERROR; every field is fixed once the event is built.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.EventAnnotation;

@EventAnnotation
public class NotificationEvent {

    public enum Type {
        INFO, WARNING, ERROR
    }
    private String title;
    private String message;
    /**
     * This default is kept when the two-argument constructor is used.
     */
    private NotificationEvent.Type type = NotificationEvent.Type.INFO;

    public NotificationEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }

    /**
     * A null type passed here replaces the INFO default with null.
     */
    public NotificationEvent(String title, String message, NotificationEvent.Type type) {
        this.title = title;
        this.message = message;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public NotificationEvent.Type getType() {
        return type;
    }
}
