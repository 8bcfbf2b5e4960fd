/*
 * Carries the Screen to remove and the source object, plus a removeMsgPack option that a sender
 * may change before the event is handled.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

public class ScreenRemoveEvent {
    private Screen screen;
    private Object source;
    /**
     * Defaults to true and stays true unless setRemoveMsgPack(false) is called on this event.
     */
    private boolean removeMsgPack = true;

    public ScreenRemoveEvent(Screen screen, Object source) {
        this.screen = screen;
        this.source = source;
    }

    public Screen getScreen() {
        return screen;
    }

    public Object getSource() {
        return source;
    }

    public boolean isRemoveMsgPack() {
        return removeMsgPack;
    }

    public void setRemoveMsgPack(boolean removeMsgPack) {
        this.removeMsgPack = removeMsgPack;
    }
}
