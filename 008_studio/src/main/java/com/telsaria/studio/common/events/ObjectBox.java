/*
 * Holds one arbitrary value, fixed at construction, with no setter.
 */
package com.telsaria.studio.common.events;

public class ObjectBox {

    private Object value;

    public ObjectBox(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
