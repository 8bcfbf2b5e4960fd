package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ServiceDescriptor;

/**
 * Read-only: unlike the Model*Holder classes, it has no setter.
 */
public class FieldHolder {

    private ServiceDescriptor field;

    public FieldHolder(final ServiceDescriptor field) {
        this.field = field;
    }

    public ServiceDescriptor getField() {
        return field;
    }
}
