package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.AbstractModule;

/**
 * model is the same reference that getObject returns.
 */
public class FieldModelEvent extends ChangeTrackingEvent<AbstractModule> {

    private final AbstractModule model;

    public FieldModelEvent(AbstractModule object, Object source) {
        super(object, source);
        this.model = object;
    }

    public AbstractModule getModel() {
        return model;
    }
}
