/*
 * Immutable event, annotated @AsyncEvent, that holds one connected flag set once in the
 * constructor.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class ConnectionFlag {

    private final boolean connected;

    public ConnectionFlag(final boolean connected) {
        this.connected = connected;
    }

    public boolean getConnected() {
        return connected;
    }
}
