package com.telsaria.studio.backend.entity;

import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.MetaPropertyInfo;

class EntityParseTask implements Runnable {

    final EntityGenerator owner;
    final ClassMetadata entity;

    EntityParseTask(EntityGenerator owner, ClassMetadata entity) {
        this.owner = owner;
        this.entity = entity;
    }

    @Override
    public void run() {
        owner.parser.parseEntity(entity);
        // This runs after parsing, so the system flag lands on the freshly parsed attributes. It
        // applies only to the base id entity classes themselves.
        if (IdEntities.isBaseIdEntity(this.entity)) {
            for (MetaPropertyInfo attribute : this.entity.getAttributes()) {
                attribute.setSystem(true);
            }
        }
    }
}
