/*
 * Mutable box for one PolymerComponent; the constructor sets it and setComponent replaces it, and
 * neither path checks for null.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.polymer.PolymerComponent;

public class PolymerComponentHolder {

    private PolymerComponent component;

    public PolymerComponentHolder(PolymerComponent component) {
        this.component = component;
    }

    public PolymerComponent getComponent() {
        return component;
    }

    public void setComponent(PolymerComponent component) {
        this.component = component;
    }
}
