/*
 * Mutable box for one Screen; the field is declared after the constructor, but the constructor
 * still sets it.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

public class ModelEntityHolder {

    public ModelEntityHolder(Screen entity) {
        this.entity = entity;
    }

    private Screen entity;

    public Screen getEntity() {
        return entity;
    }

    public void setEntity(final Screen entity) {
        this.entity = entity;
    }
}
