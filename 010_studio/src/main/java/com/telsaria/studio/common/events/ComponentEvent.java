/*
 * Mutable event wrapping one PolymerComponent; listeners read it through the getter and can swap
 * it with the setter.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.polymer.PolymerComponent;

public class ComponentEvent {
    private PolymerComponent component;

    public ComponentEvent(PolymerComponent component) {
        this.component = component;
    }

    public PolymerComponent getComponent() {
        return component;
    }

    public void setComponent(PolymerComponent component) {
        this.component = component;
    }
}
