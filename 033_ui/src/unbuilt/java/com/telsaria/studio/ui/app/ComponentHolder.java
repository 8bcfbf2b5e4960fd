/*
 * Immutable wrapper that holds one StudioComponent, set through the package-private constructor
 * and read back with getComponent.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.StudioComponent;

public class ComponentHolder {

    private final StudioComponent component;

    ComponentHolder(StudioComponent component) {
        this.component = component;
    }

    public StudioComponent getComponent() {
        return component;
    }
}
