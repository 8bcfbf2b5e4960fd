/*
 * Tracks a Service object. It has the same shape as SourcedEntityChange, and only the class type
 * tells them apart.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Service;

/**
 * A tracked {@link Service} event.
 */
public class SourcedEntityEvent extends TrackedModel<Service> {

    public SourcedEntityEvent(Service descriptor, Object source) {
        super(descriptor, source);
    }
}
