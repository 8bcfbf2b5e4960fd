/*
 * Presents an Entity as a DataType. The package name is the value given at construction, while the
 * class name, fully qualified name and label are read from the entity on each call, so they follow
 * later changes to the entity.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Entity;

class EntityClassInfo implements DataType {
    final String packageName;
    final Entity entity;
    final EntityModelSynchronizer owner;

    EntityClassInfo(EntityModelSynchronizer owner, String packageName, Entity entity) {
        this.owner = owner;
        this.packageName = packageName;
        this.entity = entity;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getClassName() {
        return entity.getClassName();
    }

    @Override
    public String getFqn() {
        return entity.getFqn();
    }

    public String getLabel() {
        return entity.getLabel();
    }
}
