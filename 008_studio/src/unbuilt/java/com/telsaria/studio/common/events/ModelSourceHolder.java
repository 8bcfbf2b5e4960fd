package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.AppModule;

/**
 * A mutable wrapper around one AppModule, which setSource replaces in place.
 */
public class ModelSourceHolder {

    private AppModule source;

    public ModelSourceHolder(final AppModule source) {
        this.source = source;
    }

    public AppModule getSource() {
        return source;
    }

    public void setSource(final AppModule source) {
        this.source = source;
    }
}
