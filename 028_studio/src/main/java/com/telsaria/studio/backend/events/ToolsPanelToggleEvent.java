/*
 * Event holding only the object that raised it, set once by the constructor.
 */
package com.telsaria.studio.backend.events;

public class ToolsPanelToggleEvent {
    private Object source;

    public ToolsPanelToggleEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
