/*
 * Event about a source object with a handled flag that starts false; only the flag can change
 * after construction, through setHandled.
 */
package com.telsaria.studio.common.events;

public class SourceHandledEvent {

    private Object source;
    private boolean handled;

    public SourceHandledEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public boolean getHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
