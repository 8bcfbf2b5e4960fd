package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ClassDescriptor;

/**
 * Carries one ClassDescriptor; there is no setter, so it is fixed after construction.
 */
public class ItemBox {

    private ClassDescriptor item;

    public ItemBox(ClassDescriptor item) {
        this.item = item;
    }

    public ClassDescriptor getItem() {
        return item;
    }
}
