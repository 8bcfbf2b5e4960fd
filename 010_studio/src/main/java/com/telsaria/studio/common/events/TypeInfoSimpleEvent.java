/*
 * Change-tracking event for an EntityListener, adding nothing to the base class.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityListener;

public class TypeInfoSimpleEvent extends ChangeTrackingEvent<EntityListener> {
    public TypeInfoSimpleEvent(EntityListener object, Object source) {
        super(object, source);
    }
}
