package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ModelSource;

/**
 * A tracked {@link ModelSource} event that carries a boolean flag.
 */
public class ToggleableModelEvent extends TrackedModel<ModelSource> {

    /**
     * Held by the event, not by the tracked ModelSource; false until setEnabled is called.
     */
    private boolean enabled;

    public ToggleableModelEvent(ModelSource modelSource, Object source) {
        super(modelSource, source);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
