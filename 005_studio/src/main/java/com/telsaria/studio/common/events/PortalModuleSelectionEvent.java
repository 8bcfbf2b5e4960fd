/*
 * Carries only the source that triggered it and has the AsyncEvent marker. The source is
 * protected, so subclasses can read it directly.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

/**
 * Project specific event class
 */
@AsyncEvent
public class PortalModuleSelectionEvent {
    protected Object source;

    public PortalModuleSelectionEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
