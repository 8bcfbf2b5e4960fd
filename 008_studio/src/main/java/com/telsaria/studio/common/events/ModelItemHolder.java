/*
 * Mutable box for one EntityListenerConfig stored as item; the constructor sets it and setItem
 * replaces it.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityListenerConfig;

public class ModelItemHolder {

    private EntityListenerConfig item;

    public ModelItemHolder(final EntityListenerConfig item) {
        this.item = item;
    }

    public EntityListenerConfig getItem() {
        return item;
    }

    public void setItem(final EntityListenerConfig item) {
        this.item = item;
    }
}
