/*
 * Model change event for removing an Enum; the base class stores it with its source.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Enum;

public class EnumRemoveEvent extends ModelChangeEvent<Enum> {

    public EnumRemoveEvent(Enum object, Object source) {
        super(object, source);
    }
}
