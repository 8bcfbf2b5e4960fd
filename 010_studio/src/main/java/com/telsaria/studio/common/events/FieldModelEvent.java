/*
 * Change-tracking event for a Module; getModel returns the same object that the base class holds
 * as its tracked object.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Module;

public class FieldModelEvent extends ChangeTrackingEvent<Module> {

    private final Module model;

    public FieldModelEvent(Module object, Object source) {
        super(object, source);
        this.model = object;
    }

    public Module getModel() {
        return model;
    }
}
