/*
 * Tracks a MenuConfig's properties for change detection through the Tracked base class.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.MenuConfig;

public class SimpleTracked extends Tracked<MenuConfig> {
    public SimpleTracked(MenuConfig object, Object source) {
        super(object, source);
    }
}
