/*
 * Immutable triple of a sender, a name and a Screen; only the Screen is marked @Nullable, so
 * receivers must check getEntity before using it.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

import javax.annotation.Nullable;

public class NamedEntitySource {

    private Object source;

    private String name;

    private Screen entity;

    public NamedEntitySource(Object source, String name, @Nullable Screen entity) {
        this.source = source;
        this.name = name;
        this.entity = entity;
    }

    public Object getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public Screen getEntity() {
        return entity;
    }
}
