/*
 * Change-tracking event for a PolymerComponent, whose properties are snapshotted when the event is
 * built.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.polymer.PolymerComponent;

public class PolymerComponentEvent extends ChangeTrackingEvent<PolymerComponent> {
    public PolymerComponentEvent(PolymerComponent object, Object source) {
        super(object, source);
    }
}
