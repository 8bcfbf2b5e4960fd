/*
 * Reports whether the connection is now up, along with the source, and has the AsyncEvent marker.
 * Both values are fixed at construction.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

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

    /**
     * Prints only the connected flag, so events from different sources look the same.
     */
    @Override
    public String toString() {
        return "IdeConnectionStateChangeEvent{" +
                "connected=" + connected +
                '}';
    }
}
