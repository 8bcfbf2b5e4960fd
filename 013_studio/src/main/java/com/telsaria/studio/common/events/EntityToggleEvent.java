package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.View;

/**
 * A tracked {@link View} event that comes with a separate boolean property.
 */
public class EntityToggleEvent extends TrackedModel<View> {

    private boolean enabled;

    /**
     * enabled stays false with this constructor.
     */
    public EntityToggleEvent(View view, Object source) {
        super(view, source);
    }

    /**
     * The flag is kept on the event, not on the tracked view.
     */
    public EntityToggleEvent(View view, Object source, boolean enabled) {
        super(view, source);
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
