/*
 * Model change event fixed to the Service type, adding nothing else.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Service;

public class ServiceChangeEvent extends ModelChangeEvent<Service> {

    public ServiceChangeEvent(Service object, Object source) {
        super(object, source);
    }
}
