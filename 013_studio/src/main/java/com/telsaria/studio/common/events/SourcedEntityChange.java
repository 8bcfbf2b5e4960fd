package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ServiceDescriptor;

/**
 * A tracked {@link ServiceDescriptor} event.
 */
public class SourcedEntityChange extends TrackedModel<ServiceDescriptor> {

    /**
     * Same shape as SourcedEntityEvent; the two differ only by type.
     */
    public SourcedEntityChange(ServiceDescriptor descriptor, Object source) {
        super(descriptor, source);
    }
}
