package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ClassMetadata;

/**
 * Holds a reference to a {@link ClassMetadata}.
 */
public class ItemHolder {

    /**
     * Replaceable through setItem; nothing checks for null, so getItem may return null.
     */
    private ClassMetadata item;

    public ItemHolder(ClassMetadata item) {
        this.item = item;
    }

    public ClassMetadata getItem() {
        return item;
    }

    public void setItem(ClassMetadata item) {
        this.item = item;
    }
}
