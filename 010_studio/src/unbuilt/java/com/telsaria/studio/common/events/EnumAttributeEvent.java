/*
 * Change-tracking event for an EnumValue2 that also carries its enclosing model Enum and a boolean
 * flag, both fixed at construction; only the EnumValue2 is tracked.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EnumValue2;

public class EnumAttributeEvent extends ChangeTrackingEvent<EnumValue2> {

    private com.telsaria.studio.common.model.Enum enumValue;

    private boolean flag;

    public EnumAttributeEvent(EnumValue2 object, Object source, com.telsaria.studio.common.model.Enum enumValue, boolean flag) {
        super(object, source);
        this.enumValue = enumValue;
        this.flag = flag;
    }

    public com.telsaria.studio.common.model.Enum getEnumValue() {
        return enumValue;
    }

    public boolean getFlag() {
        return flag;
    }
}
