package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityDescriptor;

/**
 * Holds a reference to an {@link EntityDescriptor}.
 */
public class ProjectHolder {

    /**
     * Replaceable through setProject; nothing checks for null, so getProject may return null.
     */
    private EntityDescriptor project;

    public ProjectHolder(EntityDescriptor project) {
        this.project = project;
    }

    public EntityDescriptor getProject() {
        return project;
    }

    public void setProject(EntityDescriptor project) {
        this.project = project;
    }
}
