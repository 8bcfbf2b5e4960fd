/*
 * Holds one Object, possibly null. There is no setter, but the protected field lets subclasses
 * replace the value.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.MarkerAnnotation;

@MarkerAnnotation
public class ObjectHolder {
    protected Object value;

    public ObjectHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
