/*
 * Change-tracking event about a Screen with an enabled flag that starts false and is set only
 * through setEnabled after construction.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

public class ScreenEnabledEvent extends ChangeTrackingEvent<Screen> {

    private boolean enabled;

    public ScreenEnabledEvent(Screen screen, Object source) {
        super(screen, source);
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
