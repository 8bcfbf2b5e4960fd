package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ScreenDescriptor;

/**
 * A mutable wrapper around one ScreenDescriptor, which setEntity replaces in place.
 */
public class ModelEntityHolder {

    public ModelEntityHolder(ScreenDescriptor entity) {
        this.entity = entity;
    }

    private ScreenDescriptor entity;

    public ScreenDescriptor getEntity() {
        return entity;
    }

    public void setEntity(final ScreenDescriptor entity) {
        this.entity = entity;
    }
}
