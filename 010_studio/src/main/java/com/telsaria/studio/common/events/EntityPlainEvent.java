/*
 * Change-tracking event for an Entity, with nothing added to the base class.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;

public class EntityPlainEvent extends ChangeTrackingEvent<Entity> {
    public EntityPlainEvent(Entity object, Object source) {
        super(object, source);
    }
}
