/*
 * Event carrying one message string, fixed at construction.
 */
package com.telsaria.studio.common.events;

public class MessageEvent {

    private String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
