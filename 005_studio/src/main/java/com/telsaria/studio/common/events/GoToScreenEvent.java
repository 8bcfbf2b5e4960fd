package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

/**
 * Requests navigation to the screen's designer.
 */
public class GoToScreenEvent {
    private final Screen screen;

    public GoToScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }
}
