/*
 * Fills an entity's attribute list from its source using the loader's source parser.
 * EntityService.parseEntity runs it under the project's exclusive app lock.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

public class ParseEntityTask implements Runnable {

    final Entity entity;

    final EntityLoader service;

    public ParseEntityTask(EntityLoader service, Entity entity) {
        this.service = service;
        this.entity = entity;
    }

    @Override
    public void run() {
        service.entitySourceParser.sourceToAttributes(entity);
        if (IdTypeHelper.isBaseIdEntity(entity)) {
            // Only entities that IdTypeHelper reports as base-id entities have every attribute
            // flagged as system; other entities' flags are not touched here.
            for (EntityAttribute attribute : entity.getAttributes()) {
                attribute.setSystem(true);
            }
        }
    }
}
