/*
 * Runnable that sets a given source text on an entity; EntityService hands it to the project's app
 * lock, so the assignment runs under exclusive access.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.common.model.Entity;

public class EntitySourceTask implements Runnable {

    final Entity entity;

    final String source;

    final EntityLoader service;

    public EntitySourceTask(EntityLoader service, Entity entity, String source) {
        this.service = service;
        this.entity = entity;
        this.source = source;
    }

    @Override
    public void run() {
        entity.setSource(source);
    }
}
