/*
 * Holds a Screen and the object that sent it, with no setters, so both stay as constructed; the
 * constructor takes source before entity.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

public class EntitySourceHolder {

    private Screen entity;

    private Object source;

    public EntitySourceHolder(Object source, Screen entity) {
        this.source = source;
        this.entity = entity;
    }

    public Screen getEntity() {
        return entity;
    }

    public Object getSource() {
        return source;
    }
}
