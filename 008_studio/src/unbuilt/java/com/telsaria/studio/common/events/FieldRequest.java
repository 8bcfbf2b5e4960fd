package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ServiceDescriptor;

/**
 * Same shape as FieldNotification; only the class tells them apart.
 */
public class FieldRequest extends Tracked<ServiceDescriptor> {

    public FieldRequest(final ServiceDescriptor data, final Object source) {
        super(data, source);
    }
}
