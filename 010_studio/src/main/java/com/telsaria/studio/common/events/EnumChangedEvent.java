/*
 * Mutable event holding one value of the imported model Enum type, not java.lang.Enum, readable
 * and replaceable.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Enum;

public class EnumChangedEvent {
    private Enum value;

    public EnumChangedEvent(Enum value) {
        this.value = value;
    }

    public Enum getValue() {
        return value;
    }

    public void setValue(Enum value) {
        this.value = value;
    }
}
