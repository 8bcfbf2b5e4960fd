/*
 * Change-tracking event for a model Enum, adding nothing to the base class.
 */
package com.telsaria.studio.common.events;

public class EnumPlainEvent extends ChangeTrackingEvent<com.telsaria.studio.common.model.Enum> {
    public EnumPlainEvent(com.telsaria.studio.common.model.Enum object, Object source) {
        super(object, source);
    }
}
