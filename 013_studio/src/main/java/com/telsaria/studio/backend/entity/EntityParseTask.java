/*
 * A Runnable that fills an entity's attributes by handing the entity to the owner's source parser.
 * Afterwards it marks every resulting attribute as system when IdTypeHelper reports the entity as
 * a base-id entity.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

class EntityParseTask implements Runnable {

    final EntityLoader owner;
    final Entity entity;

    EntityParseTask(EntityLoader owner, Entity entity) {
        this.owner = owner;
        this.entity = entity;
    }

    @Override
    public void run() {
        owner.entitySourceParser.sourceToAttributes(entity);
        if (IdTypeHelper.isBaseIdEntity(this.entity)) {
            for (EntityAttribute attribute : this.entity.getAttributes()) {
                attribute.setSystem(true);
            }
        }
    }
}
