/*
 * Adds in-place reordering to a flat Vaadin indexed container by moving item ids within its
 * underlying list.
 */
package com.telsaria.studio.ui.util;

import com.vaadin.data.util.IndexedContainer;

public class IndexedContainerEx extends IndexedContainer implements MovableItemIndexedContainer {

    @Override
    public void moveItemTo(Object itemId, int index) {
        int itemIndex = indexOfId(itemId);
        if (itemIndex < 0 || index < 0 || index >= getAllItemIds().size() || itemIndex == index) return;

        int sign = itemIndex < index ? 1 : -1;

        // Swaps the item one step at a time toward index: moving A to 2 turns [A,B,C,D] into
        // [B,A,C,D], then [B,C,A,D]; listeners are notified once afterwards.
        for (int i = itemIndex; i != index; i += sign) {
            getAllItemIds().set(i, getAllItemIds().get(i + sign));
            getAllItemIds().set(i + sign, itemId);
        }

        fireItemSetChange();
    }

    @Override
    public void moveItemUp(Object itemId) {
        if (indexOfId(itemId) <= 0) return;

        moveItemTo(itemId, indexOfId(itemId) - 1);
    }

    @Override
    public void moveItemDown(Object itemId) {
        if (indexOfId(itemId) >= size() - 1) return;

        moveItemTo(itemId, indexOfId(itemId) + 1);
    }
}
