package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ViewDescriptor;

/**
 * Tracked ViewDescriptor whose flag can be changed after construction through setFlagged.
 */
public class FlaggedEntityTracked extends Tracked<ViewDescriptor> {

    private boolean flagged;

    /**
     * This form leaves the flag false.
     */
    public FlaggedEntityTracked(ViewDescriptor object, Object source) {
        super(object, source);
    }

    public FlaggedEntityTracked(ViewDescriptor object, Object source, boolean flagged) {
        super(object, source);
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
}
