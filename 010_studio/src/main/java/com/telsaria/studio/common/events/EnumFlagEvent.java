/*
 * Change-tracking event for a model Enum that also carries a boolean flag fixed at construction.
 */
package com.telsaria.studio.common.events;

public class EnumFlagEvent extends ChangeTrackingEvent<com.telsaria.studio.common.model.Enum> {

    private final boolean flag;

    public EnumFlagEvent(com.telsaria.studio.common.model.Enum object, Object source, boolean flag) {
        super(object, source);
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }
}
