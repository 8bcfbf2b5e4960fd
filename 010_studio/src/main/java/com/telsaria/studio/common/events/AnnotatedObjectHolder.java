/*
 * Carries one arbitrary value, fixed at construction, in a class marked with AsyncEvent.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class AnnotatedObjectHolder {

    protected Object value;

    public AnnotatedObjectHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
