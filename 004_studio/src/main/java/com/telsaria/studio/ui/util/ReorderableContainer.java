/*
 * IndexedContainer whose items can be moved to any index, or one step up or down. Listeners are
 * notified with an item set change after each move.
 */
package com.telsaria.studio.ui.util;

import com.vaadin.data.util.IndexedContainer;

public class ReorderableContainer extends IndexedContainer implements MovableItemIndexedContainer {

    public void moveItemTo(Object itemId, int dstIndex) {
        int srcIndex = indexOfId(itemId);
        // Unknown ids, out-of-range targets and moves onto the same index do nothing and fire no
        // event.
        if (srcIndex < 0 || dstIndex < 0 || dstIndex >= getAllItemIds().size() || srcIndex == dstIndex)
            return;

        // Shifts the item one slot at a time toward dstIndex. For example, ids [A,B,C,D] with A
        // moved to index 2 become [B,A,C,D] and then [B,C,A,D].
        int i = srcIndex < dstIndex ? 1 : -1;
        int pos = srcIndex;
        while (pos != dstIndex) {
            getAllItemIds().set(pos, getAllItemIds().get(pos + i));
            getAllItemIds().set(pos + i, itemId);
            pos += i;
        }
        fireItemSetChange();
    }

    @Override
    public void moveItemUp(Object itemId) {
        // An unknown id has index -1 and the first item has index 0, so neither moves.
        if (indexOfId(itemId) > 0) {
            moveItemTo(itemId, indexOfId(itemId) - 1);
        }
    }

    @Override
    public void moveItemDown(Object itemId) {
        if (indexOfId(itemId) < size() - 1) {
            moveItemTo(itemId, indexOfId(itemId) + 1);
        }
    }

}
