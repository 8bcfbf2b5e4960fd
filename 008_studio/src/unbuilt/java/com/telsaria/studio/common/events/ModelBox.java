package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.AppModule;

/**
 * Holds an AppModule that can be swapped later through setModel.
 */
public class ModelBox {

    private AppModule model;

    public ModelBox(AppModule model) {
        this.model = model;
    }

    public AppModule getModel() {
        return model;
    }

    public void setModel(AppModule model) {
        this.model = model;
    }
}
