/*
 * Tracks an Entity's bean properties for change detection through Tracked.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;

public class EntityTracked extends Tracked<Entity> {

    public EntityTracked(Entity entity, Object source) {
        super(entity, source);
    }
}
