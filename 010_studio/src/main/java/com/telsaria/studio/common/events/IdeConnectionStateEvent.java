/*
 * Reports that an IDE connection opened or closed, in a class marked with AsyncEvent; the ide
 * reference is kept as a plain Object.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class IdeConnectionStateEvent {
    private Object ide;
    private boolean connected;

    public IdeConnectionStateEvent(Object ide, boolean connected) {
        this.ide = ide;
        this.connected = connected;
    }

    public Object getIde() {
        return ide;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public String toString() {
        // Only the connected flag appears in the text; the ide reference is left out.
        return "IdeConnectionStateChangeEvent{" +
                "connected=" + connected +
                '}';
    }
}
