/*
 * Immutable event linking a ScreenSettings target, which may be null, with the ScreenEnabledEvent
 * it travels with; readers must null-check the target, while the enabled event is not marked
 * nullable.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.backend.m.ScreenSettings;

import javax.annotation.Nullable;

public class ScreenTargetEvent {

    private ScreenSettings target;
    private ScreenEnabledEvent screenEvent;

    public ScreenTargetEvent(@Nullable ScreenSettings target, ScreenEnabledEvent screenEvent) {
        this.target = target;
        this.screenEvent = screenEvent;
    }

    @Nullable
    public ScreenSettings getTarget() {
        return target;
    }

    public ScreenEnabledEvent getScreenEvent() {
        return screenEvent;
    }
}
