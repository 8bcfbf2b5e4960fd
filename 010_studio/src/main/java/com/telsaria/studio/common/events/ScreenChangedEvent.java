/*
 * Mutable event about a Screen with a handled flag that starts false and changes only through
 * setHandled; both the screen and the flag can be changed by anyone holding the event.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

public class ScreenChangedEvent {
    private Screen screen;
    private boolean handled = false;

    public ScreenChangedEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public boolean getHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
