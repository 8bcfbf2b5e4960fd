/*
 * Reorders an indexed container by moving an item through its backing id list, one adjacent swap
 * at a time.
 */
package com.telsaria.studio.ui.util;

import com.vaadin.data.util.IndexedContainer;

public class IndexedContainerEx extends IndexedContainer implements MovableItemIndexedContainer {

    @Override
    public void moveItemTo(Object itemId, int newIndex) {
        int index = indexOfId(itemId);
        // Unknown items, targets outside the list and moves to the current index are ignored, and
        // no event fires for them.
        if (index < 0 || newIndex < 0 || newIndex >= getAllItemIds().size() || index == newIndex)
            return;

        final int k = index < newIndex ? 1 : -1;
        // Moving A to 2 in [A,B,C,D] gives [B,A,C,D] and then [B,C,A,D]. One change event follows.
        for (int i = index; i != newIndex; i += k) {
            getAllItemIds().set(i, getAllItemIds().get(i + k));
            getAllItemIds().set(i + k, itemId);
        }

        fireItemSetChange();
    }

    @Override
    public void moveItemUp(Object itemId) {
        if (indexOfId(itemId) > 0) {
            final int newIndex = indexOfId(itemId) - 1;
            moveItemTo(itemId, newIndex);
        }
    }

    @Override
    public void moveItemDown(Object itemId) {
        if (indexOfId(itemId) < size() - 1) {
            final int newIndex = indexOfId(itemId) + 1;
            moveItemTo(itemId, newIndex);
        }
    }

}
