package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityDescriptor;

/**
 * Encapsulates a reference to a {@link EntityDescriptor}.
 */
public class ProjectRef {

    /**
     * Fixed at construction; unlike ProjectHolder, there is no setter.
     */
    private EntityDescriptor project;

    public ProjectRef(EntityDescriptor project) {
        this.project = project;
    }

    public EntityDescriptor getProject() {
        return project;
    }
}
