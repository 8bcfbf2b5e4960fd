/*
 * Tracked event for a Screen plus a mutable resolved flag, which starts false and can be set by
 * whoever handles the request.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

public class EntityRequest extends Tracked<Screen> {

    private boolean resolved;

    public EntityRequest(Screen data, Object source) {
        super(data, source);
    }

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }
}
