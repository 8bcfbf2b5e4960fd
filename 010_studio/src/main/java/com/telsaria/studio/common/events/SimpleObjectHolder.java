/*
 * Carries one arbitrary value set at construction, in a class marked with AsyncEvent.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class SimpleObjectHolder {

    protected Object value;

    public SimpleObjectHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
