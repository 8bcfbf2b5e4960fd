/*
 * Passes a Service payload and its source unchanged to the Tracked base.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Service;

public class FieldNotification extends Tracked<Service> {

    public FieldNotification(final Service data, final Object source) {
        super(data, source);
    }
}
