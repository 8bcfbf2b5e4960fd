/*
 * Model change event for an EntityListener that adds nothing to ModelChangeEvent.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityListener;

public class EntityListenerRemoveEvent extends ModelChangeEvent<EntityListener> {

    public EntityListenerRemoveEvent(EntityListener object, Object source) {
        super(object, source);
    }
}
