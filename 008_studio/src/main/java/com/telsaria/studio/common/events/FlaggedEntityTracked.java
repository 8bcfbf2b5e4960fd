/*
 * Tracks a View for change detection and carries a boolean flag, which can be set at construction
 * or changed afterwards.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.View;

public class FlaggedEntityTracked extends Tracked<View> {

    private boolean flagged;

    /**
     * Leaves the flag false.
     */
    public FlaggedEntityTracked(View object, Object source) {
        super(object, source);
    }

    public FlaggedEntityTracked(View object, Object source, boolean flagged) {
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
