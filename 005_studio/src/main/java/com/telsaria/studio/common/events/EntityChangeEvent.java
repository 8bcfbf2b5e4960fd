/*
 * Model change event for an Entity that keeps its own reference to the entity, used to rebuild the
 * previous fully qualified name.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;

public class EntityChangeEvent extends ModelChangeEvent<Entity> {
    private Entity object;
    private boolean isNew;

    public EntityChangeEvent(Entity object, Object source, boolean isNew) {
        this(object, source);
        this.isNew = isNew;

    }

    public EntityChangeEvent(Entity object, Object source) {
        super(object, source);
        this.object = object;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isFqnChanged() {
        return changes.isChanged("className") || changes.isChanged("packageName");
    }

    /**
     * Previous values of changed parts are combined with current values of unchanged ones. If only
     * className went from "Foo" to "Bar" in package "com.x", the result is "com.x.Foo". With
     * neither part changed, it returns object.getFqn().
     */
    public String getPrevFqn() {
        if (changes.isChanged("className") || changes.isChanged("packageName")) {
            String prevClassName = changes.isChanged("className") ? changes.getPrev("className") : object.getClassName();
            String prevPackageName = changes.isChanged("packageName") ? changes.getPrev("packageName") : object.getPackageName();
            return prevPackageName + "." + prevClassName;
        } else {
            return object.getFqn();
        }
    }
}
