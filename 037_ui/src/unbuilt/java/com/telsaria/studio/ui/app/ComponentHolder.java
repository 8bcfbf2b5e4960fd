/*
 * Holds one StudioComponent, fixed by a package-private constructor and only read afterwards
 * through getComponent.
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
