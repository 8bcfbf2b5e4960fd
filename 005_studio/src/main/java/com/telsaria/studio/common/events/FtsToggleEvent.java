/*
 * Carries one final include flag, set in the constructor, and has the AsyncEvent marker.
 */
package com.telsaria.studio.common.events;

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
