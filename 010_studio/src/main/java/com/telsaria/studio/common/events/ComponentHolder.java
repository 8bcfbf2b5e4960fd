/*
 * Holds one PolymerComponent, set once in the constructor and exposed read-only; no change
 * tracking is involved.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.polymer.PolymerComponent;

public class ComponentHolder {

    private PolymerComponent component;

    public ComponentHolder(PolymerComponent component) {
        this.component = component;
    }

    public PolymerComponent getComponent() {
        return component;
    }
}
