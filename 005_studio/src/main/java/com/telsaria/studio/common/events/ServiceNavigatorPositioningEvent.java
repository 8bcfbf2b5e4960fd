/*
 * Carries a single Service, set once in the constructor; unlike most events here, it keeps no
 * source.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Service;

public class ServiceNavigatorPositioningEvent {

    private Service service;

    public ServiceNavigatorPositioningEvent(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
