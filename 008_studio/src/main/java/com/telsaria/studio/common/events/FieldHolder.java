/*
 * Wraps one Service in a field named field, set at construction and with no setter.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Service;

public class FieldHolder {

    private Service field;

    public FieldHolder(final Service field) {
        this.field = field;
    }

    public Service getField() {
        return field;
    }
}
