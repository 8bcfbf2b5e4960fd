/*
 * Carries one PolymerComponent, fixed at construction. Unlike the remove event, it is not a
 * ModelChangeEvent, so it keeps no change record.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.polymer.PolymerComponent;

public class PolymerComponentCreatedEvent {
    private PolymerComponent polymerComponent;

    public PolymerComponentCreatedEvent(PolymerComponent polymerComponent) {
        this.polymerComponent = polymerComponent;
    }

    public PolymerComponent getPolymerComponent() {
        return polymerComponent;
    }
}
