package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ServiceDescriptor;

/**
 * Same shape as FieldRequest; only the class tells them apart.
 */
public class FieldNotification extends Tracked<ServiceDescriptor> {

    public FieldNotification(final ServiceDescriptor data, final Object source) {
        super(data, source);
    }
}
