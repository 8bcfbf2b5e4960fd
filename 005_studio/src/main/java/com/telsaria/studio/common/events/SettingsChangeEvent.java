/*
 * Model change event typed to StudioSettings, passing the settings object and source straight to
 * ModelChangeEvent.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.backend.settings.StudioSettings;

public class SettingsChangeEvent extends ModelChangeEvent<StudioSettings> {

    public SettingsChangeEvent(StudioSettings object, Object source) {
        super(object, source);
    }
}
