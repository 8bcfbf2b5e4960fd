/*
 * Holds one arbitrary value, set at construction, in a protected field of a class annotated with
 * AsyncEvent.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class AnnotatedValueBox {

    protected Object value;

    public AnnotatedValueBox(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
