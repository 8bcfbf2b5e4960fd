package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ClassInfo;

/**
 * Tracked ClassInfo whose flag is final and cannot change after construction.
 */
public class FlaggedRecordTracked extends Tracked<ClassInfo> {

    private final boolean flagged;

    public FlaggedRecordTracked(ClassInfo object, Object source, boolean flagged) {
        super(object, source);
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
