/*
 * Tracks an Enum model together with an enabled flag that is set once at construction and never
 * changes afterwards.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Enum;

public class EnabledTracker extends TrackedModel<Enum> {

    private final boolean enabled;

    public EnabledTracker(Enum model, Object source, boolean enabled) {
        super(model, source);
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
