/*
 * Tracks an Entity with a flag and rebuilds the entity's qualified name as it was before a rename.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;

public class NamedEntityTracked extends Tracked<Entity> {

    private Entity entity;

    private boolean flagged;

    public NamedEntityTracked(Entity object, Object source, boolean flagged) {
        this(object, source);
        this.flagged = flagged;
    }

    public NamedEntityTracked(Entity object, Object source) {
        super(object, source);
        this.entity = object;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean hasNameOverride() {
        return changes.hasChange("className") || changes.hasChange("packageName");
    }

    /**
     * When className or packageName changed, this uses the old value of each changed part and the
     * current value of the other. Example: className goes from Foo to Bar in package a.b, giving
     * a.b.Foo. The change set stays empty until resetChanges or saveTo runs, so before that this
     * returns getFqn.
     */
    public String getQualifiedName() {
        if (changes.hasChange("className") || changes.hasChange("packageName")) {
            String className = changes.hasChange("className") ? changes.<String>getPrevious("className") : entity.getClassName();
            String packageName = changes.hasChange("packageName") ? changes.<String>getPrevious("packageName") : entity.getPackageName();
            return packageName + "." + className;
        } else {
            return entity.getFqn();
        }
    }
}
