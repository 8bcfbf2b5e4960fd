package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ClassIdentity;

/**
 * Tracked ClassIdentity whose flag is final and cannot change after construction.
 */
public class FlaggedRecordTracked extends Tracked<ClassIdentity> {

    private final boolean flagged;

    public FlaggedRecordTracked(ClassIdentity object, Object source, boolean flagged) {
        super(object, source);
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
