/*
 * Marked @AsyncEvent; carries only the source object, set in the constructor.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class CoreModuleSelectionEvent {
    protected Object source;

    public CoreModuleSelectionEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
