package com.telsaria.studio.backend.enumeration;

import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.ClassMetadata;

/**
 * Adds one parsed nested enum to its owning class. EnumManager submits it to the project's app
 * lock.
 */
class NestedEnumAdder implements Runnable {
    final ClassMetadata owner;
    final ClassDescriptor nestedEnum;
    final EnumManager manager;

    NestedEnumAdder(EnumManager manager, ClassMetadata owner, ClassDescriptor nestedEnum) {
        this.manager = manager;
        this.owner = owner;
        this.nestedEnum = nestedEnum;
    }

    @Override
    public void run() {
        owner.getNestedEnums().add(nestedEnum);
    }
}
