/*
 * Holds one EntityListener reference, set once in the constructor. Unlike ProjectHolder, it has no
 * setter.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityListener;

/**
 * Encapsulates a reference to a {@link EntityListener}.
 */
public class ProjectRef {

    private EntityListener project;

    public ProjectRef(EntityListener project) {
        this.project = project;
    }

    public EntityListener getProject() {
        return project;
    }
}
