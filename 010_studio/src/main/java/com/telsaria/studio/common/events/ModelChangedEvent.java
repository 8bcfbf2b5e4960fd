/*
 * Mutable event holding one EntityListener under the name model, readable through the getter and
 * replaceable through the setter.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityListener;

public class ModelChangedEvent {
    private EntityListener model;

    public ModelChangedEvent(EntityListener model) {
        this.model = model;
    }

    public EntityListener getModel() {
        return model;
    }

    public void setModel(EntityListener model) {
        this.model = model;
    }
}
