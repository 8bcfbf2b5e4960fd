/*
 * Event that carries only a source object and has the AsyncEvent annotation; the field is
 * protected for subclasses.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class WebModuleSelectionEvent {
    protected Object source;

    public WebModuleSelectionEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
