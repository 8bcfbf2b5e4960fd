package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.NameValuePair;

/**
 * Tracks a NameValuePair together with the ClassDescriptor that owns it. Both owner and active are
 * fixed at construction.
 */
public class OwnedTracker extends TrackedModel<NameValuePair> {

    private ClassDescriptor owner;
    private boolean active;

    public OwnedTracker(NameValuePair model, Object source, ClassDescriptor owner, boolean active) {
        super(model, source);
        this.owner = owner;
        this.active = active;
    }

    public ClassDescriptor getOwner() {
        return owner;
    }

    public boolean isActive() {
        return active;
    }

}
