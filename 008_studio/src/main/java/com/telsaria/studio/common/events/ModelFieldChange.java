/*
 * Carries a Service together with two flags, nullable and primary, that are fixed at construction;
 * only the Service can be replaced later, through setProperty.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Service;

public class ModelFieldChange {

    private boolean nullable;

    private Service property;

    private boolean primary;

    /**
     * Arguments come in the order property, nullable, primary, which differs from the order in
     * which the fields are declared.
     */
    public ModelFieldChange(final Service property, final boolean nullable, final boolean primary) {
        this.property = property;
        this.nullable = nullable;
        this.primary = primary;
    }

    public Service getProperty() {
        return property;
    }

    public void setProperty(final Service property) {
        this.property = property;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isPrimary() {
        return primary;
    }
}
