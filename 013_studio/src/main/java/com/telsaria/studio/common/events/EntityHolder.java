/*
 * Keeps one View reference that can be replaced after construction through setEntity. Null is
 * accepted and returned unchanged.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.View;

/**
 * Holds a reference to a {@link View}.
 */
public class EntityHolder {

    private View entity;

    public EntityHolder(View entity) {
        this.entity = entity;
    }

    public View getEntity() {
        return entity;
    }

    public void setEntity(View entity) {
        this.entity = entity;
    }
}
