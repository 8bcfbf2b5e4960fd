/*
 * Immutable pair of a source object and a Screen; the constructor takes source first and screen
 * second, the reverse of ScreenHandledEvent.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

public class ScreenSourceEvent {

    private Screen screen;
    private Object source;

    public ScreenSourceEvent(Object source, Screen screen) {
        this.source = source;
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public Object getSource() {
        return source;
    }
}
