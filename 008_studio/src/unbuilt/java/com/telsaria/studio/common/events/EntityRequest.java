package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ScreenDescriptor;

public class EntityRequest extends Tracked<ScreenDescriptor> {

    /**
     * Starts false and changes only through setResolved.
     */
    private boolean resolved;

    public EntityRequest(ScreenDescriptor data, Object source) {
        super(data, source);
    }

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }
}
