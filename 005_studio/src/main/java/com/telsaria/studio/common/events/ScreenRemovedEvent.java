/*
 * Holds a Screen and its source object, both fixed at construction; the constructor takes the
 * source first and the screen second.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

public class ScreenRemovedEvent {
    private Screen screen;
    private Object source;

    public ScreenRemovedEvent(Object source, Screen screen) {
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
