package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

/**
 * A tracked {@link Screen} event that comes with a separate boolean property.
 */
public class ViewToggleEvent extends TrackedModel<Screen> {

    /**
     * Starts false; only setEnabled changes it, and it is not part of the tracked screen.
     */
    private boolean enabled;

    public ViewToggleEvent(Screen view, Object source) {
        super(view, source);
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
