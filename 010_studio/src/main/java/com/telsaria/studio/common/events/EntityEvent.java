/*
 * Change-tracking event for an Entity with a cascade flag, which defaults to false and is set only
 * by the three-argument constructor.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;

public class EntityEvent extends ChangeTrackingEvent<Entity> {

    private Entity entity;

    private boolean cascade;

    public EntityEvent(Entity object, Object source, boolean cascade) {
        this(object, source);
        this.cascade = cascade;
    }

    public EntityEvent(Entity object, Object source) {
        super(object, source);
        this.entity = object;
    }

    public boolean getCascade() {
        return cascade;
    }

    public boolean hasOverrides() {
        return tracker.hasChange("className") || tracker.hasChange("packageName");
    }

    /**
     * Rebuilds the qualified name from the values before the edit, so detectChanges or publish
     * must run first, or it falls back to getFqn. Example: className changed from Foo to Bar with
     * package a.b unchanged gives a.b.Foo.
     */
    public String resolveFqn() {
        if (tracker.hasChange("className") || tracker.hasChange("packageName")) {
            String className = tracker.hasChange("className") ? tracker.getPrevious("className") : entity.getClassName();
            String packageName = tracker.hasChange("packageName") ? tracker.getPrevious("packageName") : entity.getPackageName();
            return packageName + "." + className;
        }
        return entity.getFqn();
    }
}
