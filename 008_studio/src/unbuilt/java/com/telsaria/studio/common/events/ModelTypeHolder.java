package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ViewDescriptor;

/**
 * A mutable wrapper around one ViewDescriptor, which setType replaces in place.
 */
public class ModelTypeHolder {

    private ViewDescriptor type;

    public ModelTypeHolder(final ViewDescriptor type) {
        this.type = type;
    }

    public ViewDescriptor getType() {
        return type;
    }

    public void setType(final ViewDescriptor type) {
        this.type = type;
    }
}
