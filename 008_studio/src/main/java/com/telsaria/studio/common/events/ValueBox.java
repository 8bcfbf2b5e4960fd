package com.telsaria.studio.common.events;

import com.telsaria.studio.common.EventMarker;

/**
 * Event-marked holder for any value, kept by reference rather than copied.
 */
@EventMarker
public class ValueBox {

    protected Object value;

    public ValueBox(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
