package com.telsaria.studio.common.events;

/**
 * A text line to show in the studio console.
 */
public class ConsoleMessageEvent {
    private final String message;

    public ConsoleMessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
