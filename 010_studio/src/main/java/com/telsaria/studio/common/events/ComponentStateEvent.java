/*
 * Change-tracking event about a ProjectSource that adds an enabled flag, which starts false and
 * changes only through setEnabled after construction.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ProjectSource;

public class ComponentStateEvent extends ChangeTrackingEvent<ProjectSource> {

    private boolean enabled;

    public ComponentStateEvent(ProjectSource projectSource, Object source) {
        super(projectSource, source);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
