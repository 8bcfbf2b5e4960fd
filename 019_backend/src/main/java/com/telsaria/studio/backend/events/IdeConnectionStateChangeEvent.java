/*
 * Carries the object that reported an IDE connection change and whether it is now connected; both
 * are set only in the constructor, and the class is marked @AsyncEvent.
 */
package com.telsaria.studio.backend.events;

import com.telsaria.studio.common.AsyncEvent;

/**
 * Event to notify that IDE connection state changed.
 */
@AsyncEvent
public class IdeConnectionStateChangeEvent {

    private Object source;
    private boolean connected;

    public IdeConnectionStateChangeEvent(Object source, boolean connected) {
        this.source = source;
        this.connected = connected;
    }

    public Object getSource() {
        return source;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public String toString() {
        // Prints only the flag; the source is left out.
        return "IdeConnectionStateChangeEvent{" +
                "connected=" + connected +
                '}';
    }
}
