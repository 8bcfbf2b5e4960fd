/*
 * Carries two Entity collections, added and removed, together with an EntityListener. The
 * constructor and the setters store the collection references they are given, and the getters
 * return those same references. Any change a caller makes to a returned collection is therefore
 * visible to every other holder of this object.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;

import java.util.Collection;

/**
 * Carries added and removed {@link Entity} items together with an
 * {@link EntityListener}.
 */
public class ProjectSelection {

    private Collection<Entity> added;
    private Collection<Entity> removed;
    private EntityListener project;

    /**
     * Nothing is copied or null-checked, so an empty collection, a null collection and the same
     * collection passed as both added and removed are all stored exactly as given.
     */
    public ProjectSelection(Collection<Entity> added, Collection<Entity> removed, EntityListener project) {
        this.added = added;
        this.removed = removed;
        this.project = project;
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

    public EntityListener getProject() {
        return project;
    }

    public void setProject(EntityListener project) {
        this.project = project;
    }
}
