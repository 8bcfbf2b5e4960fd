package com.telsaria.studio.backend.editor;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.EntityModel;

/**
 * Wraps entity parsing in a Runnable so it can run under the project app lock.
 */
class ParseEntityTask implements Runnable { // NOSONAR

    final EntityModel entity;
    final EntityWatcher owner;

    ParseEntityTask(EntityWatcher owner, EntityModel entity) {
        this.owner = owner;
        this.entity = entity;
    }

    @Override
    public void run() {    // NOSONAR

        owner.entityPersister.parseEntity(entity);

        // attributes of "base" entities are marked as system
        if (IdTypes.isBaseEntity(entity)) {
            for (Attribute attribute : entity.getAttributes()) {
                attribute.setSystem(true);
            }
        }
    }
}
