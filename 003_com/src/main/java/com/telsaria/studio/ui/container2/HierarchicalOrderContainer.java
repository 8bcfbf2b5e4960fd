/*
 * Adds reordering to a Vaadin HierarchicalContainer. Items move among their siblings by index
 * through moveAfterSibling. Moving up from the first child, or down from the last child,
 * re-parents the item to the previous or next root item. Only the root level is consulted when a
 * new parent is chosen.
 */
package com.telsaria.studio.ui.container2;

import com.vaadin.data.util.HierarchicalContainer;

import java.util.ArrayList;
import java.util.List;

public class HierarchicalOrderContainer extends HierarchicalContainer implements MovableContainer {

    @Override
    public void moveToIndex(Object itemId, int position) {
        List siblings;
        if (getParent(itemId) == null) {
            siblings = new ArrayList(rootItemIds());
        } else {
            siblings = new ArrayList(getChildren(getParent(itemId)));
        }
        if (position < siblings.indexOf(itemId))
            position--;
        moveAfterSibling(itemId, position < 0 ? null : siblings.get(position));
    }

    @Override
    public void moveUp(Object itemId) {
        List roots = new ArrayList(rootItemIds());
        Object parent = getParent(itemId);
        if (parent == null) {
            int p = roots.indexOf(itemId);
            if (p > 0) {
                p--;
                moveToIndex(itemId, p);
            }
        } else {
            int p = new ArrayList(getChildren(parent)).indexOf(itemId);
            if (p > 0) {
                p--;
                moveToIndex(itemId, p);
            } else {
                // A first child moves up by becoming a child of the root just before its parent;
                // nothing happens when the parent is the first root or is not a root item itself.
                p = roots.indexOf(parent);
                if (p > 0) {
                    p--;
                    Object newParent = roots.get(p);
                    setParent(itemId, newParent);
                }
            }
        }
    }

    @Override
    public void moveDown(Object itemId) {
        List roots = new ArrayList(rootItemIds());
        Object parent = getParent(itemId);
        if (parent == null) {
            int p = roots.indexOf(itemId);
            p++;
            if (p < roots.size()) {
                moveToIndex(itemId, p);
            }
        } else {
            List siblings = new ArrayList(getChildren(parent));
            int p = siblings.indexOf(itemId);
            if (p < siblings.size() - 1) {
                p++;
                moveToIndex(itemId, p);
            } else {
                p = roots.indexOf(parent);
                if (p < roots.size() - 1) {
                    p++;
                    Object newParent = roots.get(p);
                    // A last child moving down becomes the first child of the next root item.
                    setParent(itemId, newParent);
                    moveToIndex(itemId, 0);
                }
            }
        }
    }
}
