/*
 * Model change event for a RestQuery. It adds an isNew flag that is fixed at construction and has
 * no setter.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.RestQuery;

public class RestQueryChangeEvent extends ModelChangeEvent<RestQuery> {

    private boolean isNew;

    public RestQueryChangeEvent(RestQuery object, Object source, boolean isNew) {
        super(object, source);
        this.isNew = isNew;
    }

    public boolean isNew() {
        return isNew;
    }
}
