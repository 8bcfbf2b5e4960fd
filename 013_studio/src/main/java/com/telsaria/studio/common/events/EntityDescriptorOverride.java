/*
 * Keeps the EntityListener passed to the constructor so that getQualifiedName can take any part
 * without a recorded change from the live model. hasNameOverride decides between that rebuilt name
 * and the model's own getFqn.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityListener;

/**
 * Tracks EntityListener changes. It can report the name before a rename, and its explicit flag
 * stays mutable.
 */
public class EntityDescriptorOverride extends TrackedModel<EntityListener> {

    private EntityListener entityInfo;
    private boolean explicit;

    public EntityDescriptorOverride(EntityListener model, Object source, boolean explicit) {
        super(model, source);
        this.entityInfo = model;
        this.explicit = explicit;
    }


    public boolean isExplicit() {
        return explicit;
    }

    public void setExplicit(boolean explicit) {
        this.explicit = explicit;
    }

    public boolean hasNameOverride() {
        return changes.isChanged("className") || changes.isChanged("packageName");
    }

    /**
     * Example: packageName changed from x.y to z while className stays L gives x.y.L. The rebuilt
     * form always joins the two parts with a dot, even when one of them is empty or null.
     */
    public String getQualifiedName() {
        if (hasNameOverride()) {
            String className = changes.isChanged("className") ?
                    changes.<String>getPrevValue("className")
                    : this.entityInfo.getClassName();
            String packageName = changes.isChanged("packageName") ?
                    changes.<String>getPrevValue("packageName")
                    : this.entityInfo.getPackageName();
            return packageName + "." + className;
        } else {
            return entityInfo.getFqn();
        }
    }
}
