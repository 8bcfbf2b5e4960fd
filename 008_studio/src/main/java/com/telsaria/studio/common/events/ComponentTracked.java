/*
 * Tracks a PolymerComponent's bean properties for change detection through the Tracked base class.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.polymer.PolymerComponent;

public class ComponentTracked extends Tracked<PolymerComponent> {

    public ComponentTracked(PolymerComponent object, Object source) {
        super(object, source);
    }
}
