/*
 * Pairs a ScreenSettings object with the ScreenChangeEvent it belongs to, so one event delivers
 * both to a receiver.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.backend.settings.ScreenSettings;

import javax.annotation.Nullable;

public class ScreenSettingsEvent {

    private ScreenSettings screenSettings;
    private ScreenChangeEvent screenChangeEvent;

    /**
     * Only screenSettings may be null, and receivers calling getScreenSettings must handle that
     * case; the change event is not marked nullable.
     */
    public ScreenSettingsEvent(@Nullable ScreenSettings screenSettings, ScreenChangeEvent screenChangeEvent) {
        this.screenSettings = screenSettings;
        this.screenChangeEvent = screenChangeEvent;
    }

    @Nullable
    public ScreenSettings getScreenSettings() {
        return screenSettings;
    }

    public ScreenChangeEvent getScreenChangeEvent() {
        return screenChangeEvent;
    }
}
