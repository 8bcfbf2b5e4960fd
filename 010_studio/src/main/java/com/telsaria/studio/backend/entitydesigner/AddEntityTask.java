/*
 * Wraps adding one entity to a project as a Runnable, so the add can be handed off and run later;
 * run appends the entity to the list returned by the project's getAllEntities.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.backend.ed.RegisteredEntitiesLoader;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseEntity;

public class AddEntityTask implements Runnable {

    final BaseProject project;
    final BaseEntity entity;
    final RegisteredEntitiesLoader loader;

    public AddEntityTask(RegisteredEntitiesLoader loader, BaseProject project, BaseEntity entity) {
        this.loader = loader;
        this.project = project;
        this.entity = entity;
    }

    @Override
    public void run() {
        // No duplicate check is made, so running the task twice adds the entity twice.
        project.getAllEntities().add(entity);
    }
}
