/*
 * Holds one PolymerComponent reference, set in the constructor and replaceable afterwards through
 * setComponent.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.polymer.PolymerComponent;

public class GoToPolymerComponentEvent {
    private PolymerComponent component;

    public GoToPolymerComponentEvent(PolymerComponent component) {
        this.component = component;
    }

    public PolymerComponent getComponent() {
        return component;
    }

    public void setComponent(PolymerComponent component) {
        this.component = component;
    }
}
