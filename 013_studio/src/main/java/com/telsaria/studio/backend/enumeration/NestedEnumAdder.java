package com.telsaria.studio.backend.enumeration;

import com.telsaria.studio.backend.enumd.EnumLoader;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Enum;

/**
 * Adds one parsed nested enum to its owning class. EnumLoader submits it to the project's app
 * lock.
 */
public class NestedEnumAdder implements Runnable {
    final Entity owner;
    final Enum nestedEnum;
    final EnumLoader manager;

    public NestedEnumAdder(EnumLoader manager, Entity owner, Enum nestedEnum) {
        this.manager = manager;
        this.owner = owner;
        this.nestedEnum = nestedEnum;
    }

    @Override
    public void run() {
        owner.getNestedEnums().add(nestedEnum);
    }
}
