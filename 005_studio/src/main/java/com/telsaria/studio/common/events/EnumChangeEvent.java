/*
 * Model change event for the model's Enum type that also records, in a final flag, whether the
 * enum is new.
 */
package com.telsaria.studio.common.events;

public class EnumChangeEvent extends ModelChangeEvent<com.telsaria.studio.common.model.Enum> {
    private final boolean isNew;

    public EnumChangeEvent(com.telsaria.studio.common.model.Enum object, Object source, boolean isNew) {
        super(object, source);
        this.isNew = isNew;
    }

    public boolean isNew() {
        return isNew;
    }
}
