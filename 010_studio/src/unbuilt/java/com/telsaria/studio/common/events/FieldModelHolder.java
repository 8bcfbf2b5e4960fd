package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.AbstractModule;

/**
 * Unlike ModelHolder, the module can be replaced through setModel.
 */
public class FieldModelHolder {

    private AbstractModule model;

    public FieldModelHolder(AbstractModule model) {
        this.model = model;
    }

    public AbstractModule getModel() {
        return model;
    }

    public void setModel(AbstractModule model) {
        this.model = model;
    }
}
