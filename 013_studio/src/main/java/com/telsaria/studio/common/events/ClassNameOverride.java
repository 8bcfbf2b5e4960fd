/*
 * Tracks an Entity together with an explicit flag that is fixed at construction. It reports the
 * entity's qualified name as it stood before any recorded change to className or packageName, and
 * falls back to getFqn when neither changed.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;

/**
 * Tracks Entity changes and can recover the class name as it was before a rename.
 */
public class ClassNameOverride extends TrackedModel<Entity> {

    private Entity entityType;
    private boolean explicit;

    public ClassNameOverride(Entity model, Object source, boolean explicit) {
        this(model, source);
        this.explicit = explicit;
    }

    public ClassNameOverride(Entity model, Object source) {
        super(model, source);
        entityType = model;
    }

    public boolean isExplicit() {
        return explicit;
    }

    public boolean hasNameOverride() {
        return changes.isChanged("className") || changes.isChanged("packageName");
    }

    public String getQualifiedName() {
        if (changes.isChanged("className") || changes.isChanged("packageName")) {
            // Example: package a.b unchanged and className changed from Foo to Bar gives a.b.Foo,
            // which joins the old class name with the live package.
            String className = changes.isChanged("className") ? changes.<String>getPrevValue("className") : entityType.getClassName();
            String packageName = changes.isChanged("packageName") ? changes.<String>getPrevValue("packageName") : entityType.getPackageName();
            return packageName + "." + className;
        }
        return entityType.getFqn();
    }

}
