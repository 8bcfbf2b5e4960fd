/*
 * Holds one arbitrary value, set in the constructor, with no setter.
 */
package com.telsaria.studio.common.events;

public class ValueHolder {

    private Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
