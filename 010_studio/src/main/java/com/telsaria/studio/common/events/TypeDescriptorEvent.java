/*
 * Change-tracking event for a TransactionListener with an enabled flag that can be changed after
 * construction.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.TransactionListener;

public class TypeDescriptorEvent extends ChangeTrackingEvent<TransactionListener> {

    /**
     * The same object as the tracked one, kept with its own type for resolveFqn.
     */
    private TransactionListener descriptor;

    private boolean enabled;

    public TypeDescriptorEvent(TransactionListener object, Object source, boolean enabled) {
        super(object, source);
        this.descriptor = object;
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
     * Uses the pre-edit class and package names when either one changed, so detectChanges or
     * publish must run first. Example: packageName changed from x.old to x.new with className Svc
     * unchanged gives x.old.Svc.
     */
    public String resolveFqn() {
        if (hasOverrides()) {
            String className = tracker.hasChange("className") ? tracker.getPrevious("className") : descriptor.getClassName();
            String packageName = tracker.hasChange("packageName") ? tracker.getPrevious("packageName") : descriptor.getPackageName();
            return packageName + "." + className;
        }
        return descriptor.getFqn();
    }
}
