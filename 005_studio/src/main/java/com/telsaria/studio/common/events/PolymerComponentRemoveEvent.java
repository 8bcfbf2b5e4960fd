/*
 * Model change event for removing a PolymerComponent; it adds nothing to the base class.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.polymer.PolymerComponent;

public class PolymerComponentRemoveEvent extends ModelChangeEvent<PolymerComponent> {

    public PolymerComponentRemoveEvent(PolymerComponent object, Object source) {
        super(object, source);
    }
}
