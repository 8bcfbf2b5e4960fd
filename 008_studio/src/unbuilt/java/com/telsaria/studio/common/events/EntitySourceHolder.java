package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ScreenDescriptor;

public class EntitySourceHolder {

    private ScreenDescriptor entity;

    private Object source;

    /**
     * Takes the source first, unlike ViewSourceHolder, which takes the view first.
     */
    public EntitySourceHolder(Object source, ScreenDescriptor entity) {
        this.source = source;
        this.entity = entity;
    }

    public ScreenDescriptor getEntity() {
        return entity;
    }

    public Object getSource() {
        return source;
    }
}
