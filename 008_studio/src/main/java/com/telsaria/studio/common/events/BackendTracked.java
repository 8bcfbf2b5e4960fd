/*
 * Tracks a StudioSettings object, snapshotting its readable properties through the Tracked base
 * class.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.backend.settings.StudioSettings;

public class BackendTracked extends Tracked<StudioSettings> {

    public BackendTracked(StudioSettings object, Object source) {
        super(object, source);
    }
}
