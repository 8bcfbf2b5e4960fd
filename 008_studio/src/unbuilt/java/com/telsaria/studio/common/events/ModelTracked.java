package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.AppModule;

/**
 * Also keeps the module in a final field, exposed through getModel.
 */
public class ModelTracked extends Tracked<AppModule> {

    private final AppModule model;

    public ModelTracked(AppModule model, Object source) {
        super(model, source);
        this.model = model;
    }

    public AppModule getModel() {
        return model;
    }
}
