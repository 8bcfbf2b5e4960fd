/*
 * Tracks a ProjectTemplate for change detection together with an enabled flag that is fixed at
 * construction and has no setter.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ProjectTemplate;

public class FlaggedModelTracked extends Tracked<ProjectTemplate> {

    private boolean enabled;

    public FlaggedModelTracked(ProjectTemplate object, Object source, boolean enabled) {
        super(object, source);
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
