package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.EntityDescriptor;

import java.util.Collection;

/**
 * Carries added and removed {@link ClassMetadata} items together with an
 * {@link EntityDescriptor}.
 */
public class ProjectSelection {

    /**
     * The collections are stored as given, not copied, so later changes by the caller show
     * through; either may be null.
     */
    private Collection<ClassMetadata> added;
    private Collection<ClassMetadata> removed;
    private EntityDescriptor project;

    /**
     * Nothing checks that an item in added is absent from removed, or the reverse.
     */
    public ProjectSelection(Collection<ClassMetadata> added, Collection<ClassMetadata> removed, EntityDescriptor project) {
        this.added = added;
        this.removed = removed;
        this.project = project;
    }

    public Collection<ClassMetadata> getAdded() {
        return added;
    }

    public void setAdded(Collection<ClassMetadata> added) {
        this.added = added;
    }

    public Collection<ClassMetadata> getRemoved() {
        return removed;
    }

    public void setRemoved(Collection<ClassMetadata> removed) {
        this.removed = removed;
    }

    public EntityDescriptor getProject() {
        return project;
    }

    public void setProject(EntityDescriptor project) {
        this.project = project;
    }
}
