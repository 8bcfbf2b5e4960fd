/*
 * Event pairing a Screen with its source object and a handled flag; unlike ScreenChangedEvent, the
 * flag starts true, so only setHandled(false) clears it.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

public class ScreenHandledEvent {

    private Screen screen;
    private Object source;
    private boolean handled = true;

    public ScreenHandledEvent(Screen screen, Object source) {
        this.screen = screen;
        this.source = source;
    }

    public Screen getScreen() {
        return screen;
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
