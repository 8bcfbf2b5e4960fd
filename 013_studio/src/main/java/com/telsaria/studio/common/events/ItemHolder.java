/*
 * Stores one Entity reference, set by the constructor and replaceable through setItem. There is no
 * null check on either path.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;

/**
 * Holds a reference to a {@link Entity}.
 */
public class ItemHolder {

    private Entity item;

    public ItemHolder(Entity item) {
        this.item = item;
    }

    public Entity getItem() {
        return item;
    }

    public void setItem(Entity item) {
        this.item = item;
    }
}
