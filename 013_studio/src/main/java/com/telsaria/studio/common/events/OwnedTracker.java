package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.NameValuePair;

/**
 * Tracks a NameValuePair together with the Enum that owns it. Both owner and active are
 * fixed at construction.
 */
public class OwnedTracker extends TrackedModel<NameValuePair> {

    private Enum owner;
    private boolean active;

    public OwnedTracker(NameValuePair model, Object source, Enum owner, boolean active) {
        super(model, source);
        this.owner = owner;
        this.active = active;
    }

    public Enum getOwner() {
        return owner;
    }

    public boolean isActive() {
        return active;
    }

}
