/*
 * Model change event for an FtsConfig; the constructor passes the object and source to the base
 * class.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.FtsConfig;

/**
 * Event class for notification about FtsConfig
 */
public class FtsConfigChangeEvent extends ModelChangeEvent<FtsConfig> {
    /**
     * Not set by the constructor, so it stays false unless setIsNew is called.
     */
    private boolean isNew;

    public FtsConfigChangeEvent(FtsConfig object, Object source) {
        super(object, source);
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isNew() {
        return isNew;
    }
}
