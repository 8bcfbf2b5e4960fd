/*
 * Reports a connection change as a connected flag plus its source object. Both are set once in the
 * constructor and read through getters only.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.MarkerAnnotation;

/**
 * Represents a change of the IDE connection state.
 */
@MarkerAnnotation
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

    public boolean getConnected() {
        return connected;
    }

    @Override
    public String toString() {
        // Only the connected flag appears here. The source is left out of the text, so log lines
        // do not show which sender posted the event.
        return "IdeConnectionStateChangeEvent{" +
                "connected=" + connected +
                '}';
    }
}
