/*
 * Exposes the MenuItemNode tree of a design page to a Vaadin hierarchical component, using the
 * nodes themselves as item ids. The page's root node is the single root, parent and child links
 * are read straight from node fields, and each item is wrapped on request as a bean item.
 * Structure changes through this interface are refused except removeItem, which detaches a node
 * from its parent's list and then notifies the page.
 */
package com.telsaria.studio.ui.md;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class MenuItemContainer implements Container.Hierarchical {
    final MenuDesignPage page;

    MenuItemContainer(MenuDesignPage page) {
        this.page = page;
    }

    @Override
    public Collection<?> getChildren(Object itemId) {
        // Returns the node's own child list, so a removal through removeItem shows up here at
        // once.
        return ((MenuItemNode) itemId).children;
    }

    @Override
    public Object getParent(Object itemId) {
        // Null ids are guarded here, unlike in getChildren, which would fail on null.
        return itemId != null ? ((MenuItemNode) itemId).parent : null;
    }

    @Override
    public Collection<?> rootItemIds() {
        // A new one-element list on each call; the tree always has exactly one root.
        List rows = new ArrayList();
        rows.add(page.rootNode);
        return rows;
    }

    @Override
    public boolean setParent(Object o, Object o1) {
        return false;
    }

    @Override
    public boolean areChildrenAllowed(Object itemId) {
        MenuItemNode node = (MenuItemNode) itemId;
        // A node may take children only while it already has some, so an empty node is shown as a
        // leaf.
        return (itemId != null && node.children.size() > 0);
    }

    @Override
    public boolean setChildrenAllowed(Object o, boolean b) {
        return false;
    }

    @Override
    public boolean isRoot(Object itemId) {
        // Identity comparison with the page's current root node.
        return (itemId == page.rootNode);
    }

    @Override
    public boolean hasChildren(Object itemId) {
        MenuItemNode node = (MenuItemNode) itemId;
        return (itemId != null && node.children.size() > 0);
    }

    @Override
    public Item getItem(Object itemId) {
        if (itemId instanceof MenuItemNode) {
            // A new BeanItem wraps the node on every call; item wrappers are not kept.
            return new BeanItem((MenuItemNode) itemId);
        }
        return null;
    }

    @Override
    public Collection<?> getContainerPropertyIds() {
        return null;
    }

    @Override
    public Collection<?> getItemIds() {
        // The set gathers every node reachable from the root, not only roots; as a HashSet it
        // drops repeats.
        Set rootItemIds = new HashSet();

        for (Object itemId : rootItemIds()) {
            collectItemIds(itemId, rootItemIds);
        }

        return rootItemIds;
    }

    /**
     * Depth-first walk: the node is added before its children, so a root with two children yields
     * three ids.
     */
    private void collectItemIds(Object itemId, Set rootItemIds) {
        rootItemIds.add(itemId);
        if (hasChildren(itemId)) {
            for (Object childId : getChildren(itemId)) {
                collectItemIds(childId, rootItemIds);
            }
        }
    }

    @Override
    public Property getContainerProperty(Object o, Object o1) {
        return null;
    }

    @Override
    public Class<?> getType(Object o) {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean containsId(Object itemId) {
        // Rebuilds the full id set on each call, so the cost grows with the number of nodes.
        return getItemIds().contains(itemId);
    }

    @Override
    public Item addItem(Object o) {
        return null;
    }

    @Override
    public Object addItem() {
        return null;
    }

    @Override
    public boolean removeItem(Object itemId) {
        MenuItemNode item = (MenuItemNode) itemId;
        if (item == null) {
            return false;
        }
        // The root has no parent, so it cannot be removed.
        if (item.parent == null) {
            return false;
        }
        item.parent.children.remove(item);
        // The page is notified only after the node has left its parent's list.
        page.clearItem(item);
        return true;
    }

    @Override
    public boolean addContainerProperty(Object o, Class<?> aClass, Object o1) {
        return false;
    }

    @Override
    public boolean removeContainerProperty(Object o) {
        return false;
    }

    @Override
    public boolean removeAllItems() {
        return false;
    }
}
