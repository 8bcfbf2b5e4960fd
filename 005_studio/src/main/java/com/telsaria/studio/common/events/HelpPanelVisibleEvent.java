/*
 * Carries a source and a visible flag, both fixed at construction.
 */
package com.telsaria.studio.common.events;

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
