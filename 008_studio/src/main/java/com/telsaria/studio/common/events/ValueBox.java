/*
 * Holds one arbitrary value in a protected field, in a class annotated with AsyncEvent.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class ValueBox {

    protected Object value;

    public ValueBox(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
