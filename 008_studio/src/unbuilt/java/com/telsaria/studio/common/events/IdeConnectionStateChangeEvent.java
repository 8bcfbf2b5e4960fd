/*
 * Immutable @Event with a sender and a connected flag, both fixed in the constructor; toString
 * prints the flag but omits the source, so logs show only the state.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.Event;

@Event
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
        return "IdeConnectionStateChangeEvent{" +
                "connected=" + connected +
                '}';
    }
}
