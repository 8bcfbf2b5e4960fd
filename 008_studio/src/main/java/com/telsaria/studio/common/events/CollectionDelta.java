/*
 * Carries the entities added to and removed from a collection, together with the
 * EntityListenerConfig that owns it. The constructor and setters store the given collection
 * references as they are, so later edits the caller makes to those collections show through the
 * getters. Any of the three values can be replaced after construction.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListenerConfig;

import java.util.Collection;

public class CollectionDelta {

    private Collection<Entity> added;

    private Collection<Entity> removed;

    private EntityListenerConfig owner;

    public CollectionDelta(Collection<Entity> added, Collection<Entity> removed, EntityListenerConfig owner) {
        this.added = added;
        this.removed = removed;
        this.owner = owner;
    }

    public Collection<Entity> getAdded() {
        return added;
    }

    public void setAdded(Collection<Entity> added) {
        this.added = added;
    }

    public Collection<Entity> getRemoved() {
        return removed;
    }

    public void setRemoved(Collection<Entity> removed) {
        this.removed = removed;
    }

    public EntityListenerConfig getOwner() {
        return owner;
    }

    public void setOwner(EntityListenerConfig owner) {
        this.owner = owner;
    }
}
