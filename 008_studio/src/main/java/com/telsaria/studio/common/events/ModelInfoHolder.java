/*
 * Holds one EntityAttribute set at construction; there is no setter, so the reference stays fixed.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityAttribute;

public class ModelInfoHolder {

    private EntityAttribute info;

    public ModelInfoHolder(final EntityAttribute info) {
        this.info = info;
    }

    public EntityAttribute getInfo() {
        return info;
    }
}
