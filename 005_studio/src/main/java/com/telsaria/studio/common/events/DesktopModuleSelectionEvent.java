/*
 * Marked @AsyncEvent; carries only the source object, set in the constructor.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class DesktopModuleSelectionEvent {
    protected Object source;

    public DesktopModuleSelectionEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
