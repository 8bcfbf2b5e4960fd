/*
 * Runnable that appends one entity to a project's entity list when run, so the addition can be
 * passed to an executor, such as the project's app lock, instead of being made inline.
 */
package com.telsaria.studio.backend.editor;

import com.telsaria.studio.backend.ed.RegisteredEntitiesLoader;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;

public class EntityAddTask implements Runnable {

    final BaseProject dataStore;
    final BaseEntity entity;
    final RegisteredEntitiesLoader owner;

    public EntityAddTask(RegisteredEntitiesLoader owner, BaseProject dataStore, BaseEntity entity) {
        this.owner = owner;
        this.dataStore = dataStore;
        this.entity = entity;
    }

    @Override
    public void run() {
        dataStore.getAllEntities().add(entity);
    }
}
