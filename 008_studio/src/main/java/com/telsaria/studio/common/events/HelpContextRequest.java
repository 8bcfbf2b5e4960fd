/*
 * Tracked event for a ProjectSource with a mutable enabled flag, which is false until setEnabled
 * is called on the same instance.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ProjectSource;

public class HelpContextRequest extends Tracked<ProjectSource> {

    private boolean enabled;

    public HelpContextRequest(ProjectSource data, Object source) {
        super(data, source);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
