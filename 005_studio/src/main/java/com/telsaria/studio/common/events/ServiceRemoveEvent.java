/*
 * Removal event for a Service that reuses ModelChangeEvent's object and source with no extra
 * state.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Service;

public class ServiceRemoveEvent extends ModelChangeEvent<Service> {

    public ServiceRemoveEvent(Service object, Object source) {
        super(object, source);
    }
}
