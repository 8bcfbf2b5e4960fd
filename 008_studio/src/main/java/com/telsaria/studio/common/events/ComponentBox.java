/*
 * Wraps one PolymerComponent, fixed at construction, so it can be passed around as a single
 * object.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.polymer.PolymerComponent;

public class ComponentBox {

    private PolymerComponent component;

    public ComponentBox(PolymerComponent component) {
        this.component = component;
    }

    public PolymerComponent getComponent() {
        return component;
    }
}
