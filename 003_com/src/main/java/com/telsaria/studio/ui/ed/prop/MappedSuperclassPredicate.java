/*
 * Guava predicate that accepts an entity exactly when the entity reports itself a mapped
 * superclass; apply delegates to isMappedSuperclass.
 */
package com.telsaria.studio.ui.ed.prop;

import com.google.common.base.Predicate;
import com.telsaria.studio.common.model.Entity;

class MappedSuperclassPredicate implements Predicate<Entity> {
    final EntityPropertiesPanel window;

    MappedSuperclassPredicate(EntityPropertiesPanel panel) {
        this.window = panel;
    }

    public boolean isMappedSuperclass(Entity entity) {
        // Called directly on the argument, so a null entity throws.
        return entity.isMappedSuperclass();
    }

    @Override
    public boolean apply(Entity e) {
        return isMappedSuperclass(e);
    }
}
