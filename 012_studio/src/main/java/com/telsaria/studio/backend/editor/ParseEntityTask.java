/*
 * Parses an entity's source into its attribute list through the owner's source parser, and for
 * base entities marks every resulting attribute as system. The marking runs after parsing, so it
 * covers the attributes that parsing produced.
 */
package com.telsaria.studio.backend.editor;

import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

class ParseEntityTask implements Runnable { // NOSONAR

    final Entity entity;
    final EntityLoader owner;

    ParseEntityTask(EntityLoader owner, Entity entity) {
        this.owner = owner;
        this.entity = entity;
    }

    @Override
    public void run() {    // NOSONAR

        owner.entitySourceParser.sourceToAttributes(entity);

        // attributes of "base" entities are marked as system
        if (IdTypes.isBaseEntity(entity)) {
            for (EntityAttribute attribute : entity.getAttributes()) {
                attribute.setSystem(true);
            }
        }
    }
}
