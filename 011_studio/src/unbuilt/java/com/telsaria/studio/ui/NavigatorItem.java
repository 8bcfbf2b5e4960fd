/*
 * Base for navigator tree entries that carry an ItemKey and an EntityTreeNode; by default each
 * entry allows editing and deletion, and subclasses narrow that by overriding canEdit and
 * canDelete.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.common.model.ItemKey;
import com.telsaria.studio.ui.tree.EntityTreeNode;

public abstract class NavigatorItem {
    protected ItemKey key;
    protected EntityTreeNode descriptor;

    protected NavigatorItem(ItemKey key, EntityTreeNode descriptor) {
        this.key = key;
        this.descriptor = descriptor;
    }

    public ItemKey getKey() {
        return key;
    }

    public EntityTreeNode getDescriptor() {
        return descriptor;
    }

    public boolean canEdit() {
        return true;
    }

    public boolean canDelete() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NavigatorItem that = (NavigatorItem) o;

        // Two items are equal when they have the same class and equal keys, two null keys
        // included, so a rebuilt item matches an old tree id with the same key.
        return !(key != null ? !key.equals(that.key) : that.key != null);

    }

    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : 0;
    }
}
