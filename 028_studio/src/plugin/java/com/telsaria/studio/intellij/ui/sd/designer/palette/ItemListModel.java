/*
 * Keeps the palette list's items and replaces them all at once, firing a removal event for the old
 * rows and then an added event for the new ones.
 */
package com.telsaria.studio.intellij.ui.sd.designer.palette;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * The items of the palette's selected category.
 */
public class ItemListModel extends AbstractListModel<Item> {
    private final List<Item> items = new ArrayList<>();

    /**
     * Empty intervals fire no event. For example, 3 old rows and 2 new rows fire removal 0..2,
     * then addition 0..1. The items are copied, so later changes to the caller's list are not
     * seen.
     */
    public void update(List<Item> items) {
        int oldSize = this.items.size();
        this.items.clear();
        if (oldSize > 0) {
            fireIntervalRemoved(this, 0, oldSize - 1);
        }
        this.items.addAll(items);
        if (!items.isEmpty()) {
            fireIntervalAdded(this, 0, items.size() - 1);
        }
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public Item getElementAt(int index) {
        return items.get(index);
    }
}
