/*
 * Event holding only a source object, which is set in the constructor and never changed.
 */
package com.telsaria.studio.common.events;

public class ToolsPanelToggleEvent {

    private Object source;

    public ToolsPanelToggleEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
