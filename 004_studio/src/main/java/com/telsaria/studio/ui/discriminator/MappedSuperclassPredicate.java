/*
 * Guava predicate that accepts an entity exactly when it is a mapped superclass. apply only
 * delegates to matches, and neither method reads the stored panel.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.google.common.base.Predicate;
import com.telsaria.studio.common.model.Entity;

class MappedSuperclassPredicate implements Predicate<Entity> {
    final EntityPropertiesPanel panel;

    MappedSuperclassPredicate(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    public boolean matches(Entity entity) {
        return entity.isMappedSuperclass();
    }

    @Override
    public boolean apply(Entity entity) {
        return matches(entity);
    }
}
