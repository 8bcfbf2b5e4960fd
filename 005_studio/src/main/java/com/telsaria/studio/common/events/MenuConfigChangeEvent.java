package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.MenuConfig;

/**
 * Event class for notification about project menu changes
 */
public class MenuConfigChangeEvent extends ModelChangeEvent<MenuConfig> {
    /**
     * Passes the menu config through for ModelChangeEvent change tracking.
     */
    public MenuConfigChangeEvent(MenuConfig object, Object source) {
        super(object, source);
    }
}
