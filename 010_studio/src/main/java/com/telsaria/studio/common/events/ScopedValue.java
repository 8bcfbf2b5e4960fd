/*
 * Pairs an arbitrary value with the BaseProject.PropertyScope it belongs to; both are set once in
 * the constructor and have no setters.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.base.BaseProject;

public class ScopedValue {

    private Object value;

    private BaseProject.PropertyScope scope;

    public ScopedValue(Object value, BaseProject.PropertyScope scope) {
        this.value = value;
        this.scope = scope;
    }

    public Object getValue() {
        return value;
    }

    public BaseProject.PropertyScope getScope() {
        return scope;
    }
}
