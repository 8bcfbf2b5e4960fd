/*
 * Change-tracking event for an EntityListener with a mutable enabled flag.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityListener;

public class TypeInfoEvent extends ChangeTrackingEvent<EntityListener> {

    private EntityListener type;

    private boolean enabled;

    public TypeInfoEvent(EntityListener object, Object source, boolean enabled) {
        super(object, source);
        this.type = object;
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean hasOverrides() {
        return tracker.hasChange("className") || tracker.hasChange("packageName");
    }

    /**
     * With no recorded class or package change it returns getFqn as is; otherwise it rebuilds the
     * name from the previous values where they changed. Example: both changed, from p.q and A,
     * gives p.q.A regardless of the new names.
     */
    public String resolveFqn() {
        if (hasOverrides()) {
            String className = tracker.hasChange("className") ? tracker.getPrevious("className") : type.getClassName();
            String packageName = tracker.hasChange("packageName") ? tracker.getPrevious("packageName") : type.getPackageName();
            return packageName + "." + className;
        }
        return type.getFqn();
    }
}
