/*
 * Keeps one EntityListener reference, named project here, that setProject can replace. Null is
 * stored without any check.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityListener;

/**
 * Holds a reference to an {@link EntityListener}.
 */
public class ProjectHolder {

    private EntityListener project;

    public ProjectHolder(EntityListener project) {
        this.project = project;
    }

    public EntityListener getProject() {
        return project;
    }

    public void setProject(EntityListener project) {
        this.project = project;
    }
}
