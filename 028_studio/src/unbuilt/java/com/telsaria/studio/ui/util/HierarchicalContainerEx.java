/*
 * Adds reordering of items among their siblings to a Vaadin hierarchical container. Up and down
 * moves step out of a parent into the neighbouring root when the item is already at the edge.
 */
package com.telsaria.studio.ui.util;

import com.vaadin.data.util.HierarchicalContainer;

import java.util.ArrayList;
import java.util.List;

public class HierarchicalContainerEx extends HierarchicalContainer implements MovableItemIndexedContainer {

    @Override
    public void moveItemTo(Object itemId, int index) {
        List<?> items;
        if (getParent(itemId) == null) {
            items = new ArrayList<>(rootItemIds());
        } else {
            items = new ArrayList<>(getChildren(getParent(itemId)));
        }
        if (index < items.indexOf(itemId)) {
            index--;
        }
        Object afterSibling = index < 0 ? null : items.get(index);
        moveAfterSibling(itemId, afterSibling);
    }

    @Override
    public void moveItemUp(Object itemId) {
        List<?> roots = new ArrayList<>(rootItemIds());
        Object parentItemId = getParent(itemId);

        if (parentItemId == null) {
            int idx = roots.indexOf(itemId);
            if (idx > 0) {
                moveItemTo(itemId, idx - 1);
            }
        } else {
            List<?> children = new ArrayList<>(getChildren(parentItemId));
            int idx = children.indexOf(itemId);
            if (idx > 0) {
                moveItemTo(itemId, idx - 1);
            } else {
                idx = roots.indexOf(parentItemId);
                if (idx > 0) {
                    setParent(itemId, roots.get(idx - 1));
                }
            }
        }
    }

    @Override
    public void moveItemDown(Object itemId) {
        List<?> roots = new ArrayList<>(rootItemIds());
        Object parentItemId = getParent(itemId);
        if (parentItemId == null) {
            int idx = roots.indexOf(itemId);
            if (++idx < roots.size()) {
                moveItemTo(itemId, idx);
            }
        } else {
            List<?> children = new ArrayList<>(getChildren(parentItemId));
            int idx = children.indexOf(itemId);
            if (++idx < children.size()) {
                moveItemTo(itemId, idx);
            } else {
                // The last child moves under the following root, then to position 0 so that it
                // becomes that root's first child.
                idx = roots.indexOf(parentItemId);
                if (idx >= 0 && ++idx < roots.size()) {
                    setParent(itemId, roots.get(idx));
                    moveItemTo(itemId, 0);
                }
            }
        }
    }
}
