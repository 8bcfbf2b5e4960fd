/*
 * Event that carries only its source and has the AsyncEvent annotation; the field is protected, so
 * subclasses can read it directly.
 */
package com.telsaria.studio.common.events;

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
