/*
 * Adds reordering to a tree container, within one parent's siblings and across root items.
 * moveItemUp and moveItemDown pick a target index and pass it to moveItemTo, which turns that
 * index into the sibling to place the item after.
 */
package com.telsaria.studio.ui.util;

import com.vaadin.data.util.HierarchicalContainer;

import java.util.ArrayList;
import java.util.List;

public class HierarchicalContainerEx extends HierarchicalContainer implements MovableItemIndexedContainer {

    @Override
    public void moveItemTo(Object itemId, int newIndex) {
        List siblings;
        if (getParent(itemId) == null) {
            siblings = new ArrayList(rootItemIds());
        } else {
            siblings = new ArrayList(getChildren(getParent(itemId)));
        }

        // moveAfterSibling places the item after the reference, so a target before the current
        // position is shifted back by one. For [A,B,C], moving C to 0 gives -1 and a null
        // reference, which puts C first. Moving A to 2 uses C as the reference and gives [B,C,A].
        if (newIndex < siblings.indexOf(itemId))
            newIndex--;

        Object refId = newIndex < 0 ? null : siblings.get(newIndex);
        moveAfterSibling(itemId, refId);
    }

    @Override
    public void moveItemUp(Object itemId) {
        List roots = new ArrayList(rootItemIds());
        Object parentId = getParent(itemId);
        if (parentId == null) {
            int index = roots.indexOf(itemId);
            if (index > 0) {
                index--;
                moveItemTo(itemId, index);
            }
        } else {
            List children = new ArrayList(getChildren(parentId));
            int index = children.indexOf(itemId);
            if (index > 0) {
                index--;
                moveItemTo(itemId, index);
            } else {
                // The first child of a parent that is itself a root moves under the previous root.
                // If the parent is not a root, indexOf gives -1 and nothing moves.
                int parentIndex = roots.indexOf(parentId);
                if (parentIndex > 0) {
                    parentIndex--;
                    Object nextRootId = roots.get(parentIndex);
                    setParent(itemId, nextRootId);
                }
            }
        }
    }

    @Override
    public void moveItemDown(Object itemId) {
        List roots = new ArrayList(rootItemIds());
        Object parentId = getParent(itemId);
        if (parentId == null) {
            int index = roots.indexOf(itemId);
            index++;
            if (index < roots.size()) {
                moveItemTo(itemId, index);
            }
        } else {
            List children = new ArrayList(getChildren(parentId));
            int index = children.indexOf(itemId);
            if (index < (children.size() - 1)) {
                index++;
                moveItemTo(itemId, index);
            } else {
                // The last child of a root parent is re-parented to the next root and then moved
                // to the front of its new siblings.
                int parentIndex = roots.indexOf(parentId);
                if (parentIndex >= 0 && parentIndex < (roots.size() - 1)) {
                    parentIndex++;
                    Object nextRootId = roots.get(parentIndex);
                    setParent(itemId, nextRootId);
                    moveItemTo(itemId, 0);
                }
            }
        }
    }

}
