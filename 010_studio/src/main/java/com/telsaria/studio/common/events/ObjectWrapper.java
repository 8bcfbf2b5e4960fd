/*
 * Wraps one arbitrary value, set at construction and read back by getValue; the class is marked
 * with AsyncEvent.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class ObjectWrapper {

    protected Object value;

    public ObjectWrapper(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
