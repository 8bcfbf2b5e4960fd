/*
 * Adds reordering to a Vaadin IndexedContainer by swapping the item step by step along the full
 * item id list, then firing one item set change event.
 */
package com.telsaria.studio.ui.container2;

import com.vaadin.data.util.IndexedContainer;

public class IndexedOrderContainer extends IndexedContainer implements MovableContainer {

    @Override
    public void moveToIndex(Object itemId, int position) {
        int p = indexOfId(itemId);
        // Unknown items, out-of-range targets and moves to the current index return without firing
        // an event.
        if (p < 0 || position < 0 || position >= getAllItemIds().size() || p == position)
            return;
        int d = p < position ? 1 : -1;
        // Each pass swaps the item with its neighbour in direction d; e.g. moving a from 0 to 2 in
        // [a, b, c] gives [b, a, c] and then [b, c, a].
        while (p != position) {
            getAllItemIds().set(p, getAllItemIds().get(p + d));
            getAllItemIds().set(p + d, itemId);
            p += d;
        }
        fireItemSetChange();
    }

    @Override
    public void moveUp(Object itemId) {
        if (indexOfId(itemId) > 0) {
            moveToIndex(itemId, indexOfId(itemId) - 1);
        }
    }

    @Override
    public void moveDown(Object itemId) {
        if (indexOfId(itemId) < size() - 1) {
            moveToIndex(itemId, indexOfId(itemId) + 1);
        }
    }
}
