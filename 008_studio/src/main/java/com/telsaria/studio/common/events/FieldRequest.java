/*
 * Tracked wrapper for a Service payload and its sender that adds no state.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Service;

public class FieldRequest extends Tracked<Service> {

    public FieldRequest(final Service data, final Object source) {
        super(data, source);
    }
}
