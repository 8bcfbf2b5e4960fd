/*
 * Model change event about one Enum.Value. It also carries the Enum given alongside it and an
 * isNew flag, both fixed at construction and read through getters.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Enum;

public class EnumValueChangeEvent extends ModelChangeEvent<Enum.Value> {

    private Enum anEnum;
    private boolean isNew;

    public EnumValueChangeEvent(Enum.Value object, Object source, Enum anEnum, boolean isNew) {
        super(object, source);
        this.anEnum = anEnum;
        this.isNew = isNew;
    }

    public Enum getEnum() {
        return anEnum;
    }

    public boolean isNew() {
        return isNew;
    }
}
