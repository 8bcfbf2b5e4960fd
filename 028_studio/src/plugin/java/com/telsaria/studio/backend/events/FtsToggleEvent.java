/*
 * Immutable event, marked @AsyncEvent, carrying a single include flag set at construction.
 */
package com.telsaria.studio.backend.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class FtsToggleEvent {

    private final boolean include;


    public FtsToggleEvent(boolean include) {
        this.include = include;
    }

    public boolean isInclude() {
        return include;
    }
}
