package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

/**
 * Requests navigation to the screen's designer.
 */
public class GoToScreenEvent {
    private final Screen screen;
    private boolean paletteToLeft;

    public GoToScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * Whether the designer opened for the screen shows its palette on the left.
     */
    public boolean isPaletteToLeft() {
        return paletteToLeft;
    }

    public void setPaletteToLeft(boolean paletteToLeft) {
        this.paletteToLeft = paletteToLeft;
    }
}
