/*
 * Immutable event, marked @AsyncEvent, reporting whether a connection is now up, together with its
 * source.
 */
package com.telsaria.studio.backend.events;

import com.telsaria.studio.backend.AsyncEvent;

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
        // The source is left out of this text, which shows only the connected flag.
        return "IdeConnectionStateChangeEvent{" +
                "connected=" + connected +
                '}';
    }
}
