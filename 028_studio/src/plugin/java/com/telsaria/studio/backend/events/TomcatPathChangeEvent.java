/*
 * Event marked with AsyncEvent that holds only its source object, which subclasses can read
 * directly.
 */
package com.telsaria.studio.backend.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class TomcatPathChangeEvent {

    protected Object source;

    public TomcatPathChangeEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
