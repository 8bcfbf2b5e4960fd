package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectEntity;

/**
 * Appends one entity to the project's full entity list when run. Duplicate entries are not checked
 * here.
 */
class AddEntityTask implements Runnable {

    final BaseProject project;
    final BaseProjectEntity entity;
    final RegisteredEntitiesLoader loader;

    AddEntityTask(RegisteredEntitiesLoader loader, BaseProject project, BaseProjectEntity entity) {
        this.loader = loader;
        this.project = project;
        this.entity = entity;
    }

    @Override
    public void run() {
        project.getAllEntities().add(entity);
    }
}
