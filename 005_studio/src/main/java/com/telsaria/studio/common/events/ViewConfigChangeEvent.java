/*
 * Holds a new ViewConfig and an old ViewConfig side by side so a receiver can compare them; the
 * constructor takes the new config first, then the old one.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ViewConfig;

public class ViewConfigChangeEvent {

    private ViewConfig newViewConfig;
    private ViewConfig oldViewConfig;

    public ViewConfigChangeEvent(ViewConfig newViewConfig, ViewConfig oldViewConfig) {
        this.newViewConfig = newViewConfig;
        this.oldViewConfig = oldViewConfig;
    }

    public ViewConfig getNewViewConfig() {
        return newViewConfig;
    }

    public ViewConfig getOldViewConfig() {
        return oldViewConfig;
    }
}
