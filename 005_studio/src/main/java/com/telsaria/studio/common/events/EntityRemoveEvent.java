/*
 * Model change event for an Entity that adds nothing to ModelChangeEvent.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;

public class EntityRemoveEvent extends ModelChangeEvent<Entity> {

    public EntityRemoveEvent(Entity object, Object source) {
        super(object, source);
    }

}
