package com.telsaria.studio.common.events;

import com.telsaria.studio.common.EventMarker;

/**
 * Same fields as ValueBox, but a separate class unrelated to it.
 */
@EventMarker
public class AnnotatedValueBox {

    protected Object value;

    public AnnotatedValueBox(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
