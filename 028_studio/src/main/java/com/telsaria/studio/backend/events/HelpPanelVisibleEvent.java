/*
 * Immutable event object reporting whether a help panel is now visible, together with the object
 * that posted it.
 */
package com.telsaria.studio.backend.events;

public class HelpPanelVisibleEvent {

    private Object source;
    private boolean visible;

    public HelpPanelVisibleEvent(Object source, boolean visible) {
        this.source = source;
        this.visible = visible;
    }

    public Object getSource() {
        return source;
    }

    public boolean isVisible() {
        return visible;
    }
}
