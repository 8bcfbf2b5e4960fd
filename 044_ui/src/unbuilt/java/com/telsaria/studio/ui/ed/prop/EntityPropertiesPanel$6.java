package com.telsaria.studio.ui.ed.prop;

import com.google.common.base.Predicate;
import com.telsaria.studio.backend.model.Entity;

/**
 * Selects entities that are mapped superclasses.
 */
class EntityPropertiesPanel$6 implements Predicate<Entity> {
    final EntityPropertiesPanel owner;

    EntityPropertiesPanel$6(EntityPropertiesPanel owner) {
        this.owner = owner;
    }

    public boolean apply(Entity input) {
        return input.isMappedSuperclass();
    }
}
