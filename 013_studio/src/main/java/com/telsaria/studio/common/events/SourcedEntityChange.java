/*
 * Tracks a Service object. This class adds nothing beyond the TrackedModel constructor.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Service;

/**
 * A tracked {@link Service} event.
 */
public class SourcedEntityChange extends TrackedModel<Service> {

    public SourcedEntityChange(Service descriptor, Object source) {
        super(descriptor, source);
    }
}
