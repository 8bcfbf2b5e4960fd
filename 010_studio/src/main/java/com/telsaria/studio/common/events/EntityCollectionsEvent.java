/*
 * Plain event listing entities added and removed, together with an EntityListener value named
 * type; it does no change tracking.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;

import java.util.Collection;

public class EntityCollectionsEvent {

    private Collection<Entity> added;

    private Collection<Entity> removed;

    private EntityListener type;

    /**
     * Both collections are stored as passed in, not copied, so later edits by the caller show
     * through the getters; null is stored as given.
     */
    public EntityCollectionsEvent(Collection<Entity> added, Collection<Entity> removed, EntityListener type) {
        this.added = added;
        this.removed = removed;
        this.type = type;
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

    public EntityListener getType() {
        return type;
    }

    public void setType(EntityListener type) {
        this.type = type;
    }
}
