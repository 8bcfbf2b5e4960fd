package com.telsaria.studio.backend.editor;

import com.telsaria.studio.common.model.b.AppProject;
import com.telsaria.studio.common.model.b.DataStoreEntity;

/**
 * Adds one base entity to the app project's entity list; EntityLoader runs it through the app
 * lock.
 */
class EntityAddTask implements Runnable {

    final AppProject dataStore;
    final DataStoreEntity entity;
    final EntityLoader owner;

    EntityAddTask(EntityLoader owner, AppProject dataStore, DataStoreEntity entity) {
        this.owner = owner;
        this.dataStore = dataStore;
        this.entity = entity;
    }

    @Override
    public void run() {
        dataStore.getAllEntities().add(entity);
    }
}
