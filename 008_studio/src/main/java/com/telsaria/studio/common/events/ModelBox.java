/*
 * Wraps one Module that is given at construction and can be replaced later through the setter.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Module;

public class ModelBox {

    private Module model;

    public ModelBox(Module model) {
        this.model = model;
    }

    public Module getModel() {
        return model;
    }

    public void setModel(Module model) {
        this.model = model;
    }
}
