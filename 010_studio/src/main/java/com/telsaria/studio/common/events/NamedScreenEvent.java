/*
 * Immutable event naming a screen on behalf of a source object; the Screen may be null, as both
 * the constructor and the getter declare, so readers must check it before use.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

import javax.annotation.Nullable;

public class NamedScreenEvent {

    private Object source;
    private String name;
    private Screen screen;

    public NamedScreenEvent(Object source, String name, @Nullable Screen screen) {
        this.source = source;
        this.name = name;
        this.screen = screen;
    }

    public Object getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public Screen getScreen() {
        return screen;
    }
}
