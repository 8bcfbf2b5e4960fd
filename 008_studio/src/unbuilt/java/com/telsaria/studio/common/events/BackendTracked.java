package com.telsaria.studio.common.events;

import com.telsaria.studio.backend.settings.Settings;

/**
 * Tracks changes to a Settings object against a snapshot taken at construction.
 */
public class BackendTracked extends Tracked<Settings> {

    public BackendTracked(Settings object, Object source) {
        super(object, source);
    }
}
