package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ServiceDescriptor;

/**
 * A tracked {@link ServiceDescriptor} event.
 */
public class SourcedEntityEvent extends TrackedModel<ServiceDescriptor> {

    /**
     * Same shape as SourcedEntityChange; the two differ only by type.
     */
    public SourcedEntityEvent(ServiceDescriptor descriptor, Object source) {
        super(descriptor, source);
    }
}
