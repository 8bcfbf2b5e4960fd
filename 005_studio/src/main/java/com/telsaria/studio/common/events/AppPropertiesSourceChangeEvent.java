/*
 * Pairs the object that raised the event with a BaseProject.PropertyScope. Both values are fixed
 * at construction and are only read afterwards.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.base.BaseProject;

public class AppPropertiesSourceChangeEvent {

    private Object source;

    private BaseProject.PropertyScope propertyScope;

    public AppPropertiesSourceChangeEvent(Object source, BaseProject.PropertyScope propertyScope) {
        this.source = source;
        this.propertyScope = propertyScope;
    }

    public Object getSource() {
        return source;
    }

    public BaseProject.PropertyScope getPropertyScope() {
        return propertyScope;
    }
}
