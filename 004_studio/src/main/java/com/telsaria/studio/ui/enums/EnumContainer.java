/*
 * Read-only Vaadin hierarchical container that feeds the enum tree. The constructor filters the
 * project's enums through EditingSupportFilter and groups them into package TreeNodes with
 * TreeBuilder, and those roots become the tree's top level. Children are computed on every
 * request: a package yields its sub-packages first and then EnumItem wrappers for its own enums,
 * each group sorted. Every call creates new wrappers, which works because EnumItem equality
 * depends only on the wrapped enum. The container does not support structural changes, so the
 * navigator builds a fresh one on each refresh.
 */
package com.telsaria.studio.ui.enums;

import com.google.common.collect.Collections2;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.util.TreeBuilder;
import com.telsaria.studio.ui.util.TreeNode;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class EnumContainer implements Container.Hierarchical {
    private List<TreeNode<Enum>> roots = new ArrayList<>();

    EnumContainer(Project project) {
        ArrayList<Enum> enums = new ArrayList<>(Collections2.filter(project.getEnums(),
                new EditingSupportFilter(this)));
        TreeBuilder<Enum> builder = new TreeBuilder<>(enums, true, true);
        roots = builder.getRoots();
    }

    @Override
    public Collection<?> getChildren(Object itemId) {
        // Only package nodes have children; enum leaves and unknown ids get an empty list.
        if (itemId instanceof TreeNode) {
            TreeNode<Enum> node = (TreeNode<Enum>) itemId;
            List<TreeNode<Enum>> nodes = new ArrayList(node.getChildren());
            // Sorted by natural ordering, so TreeNode and Enum must be Comparable.
            Collections.sort(nodes);
            List<Enum> data = new ArrayList(node.getItems());
            Collections.sort(data);
            // child packages come first, then the enums of this package
            final List<Object> result = new ArrayList<>(nodes);
            for (Enum item : data) {
                // Each leaf keeps the package node it was listed under, so getParent can answer
                // without searching the tree.
                result.add(new EnumItem(item, node));
            }
            return result;
        }
        return Collections.emptyList();
    }

    @Override
    public Object getParent(Object itemId) {
        // A leaf reports the package it was wrapped under; a package reports its own parent, which
        // is null for a root.
        if (itemId instanceof EnumItem) {
            return ((EnumItem) itemId).getParent();
        }
        if (itemId instanceof TreeNode) {
            return (TreeNode<Enum>) ((TreeNode) itemId).getParent();
        }
        return null;
    }

    @Override
    public Collection<?> rootItemIds() {
        return roots;
    }

    @Override
    public boolean setParent(Object itemId, Object newParentId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean areChildrenAllowed(Object itemId) {
        // Only package nodes can be expanded, so leaves show no expand arrow.
        if (itemId instanceof TreeNode) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setChildrenAllowed(Object itemId, boolean areChildrenAllowed) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRoot(Object itemId) {
        return roots.contains(itemId);
    }

    @Override
    public boolean hasChildren(Object itemId) {
        // Every package counts as having children, even one whose child list would be empty;
        // getChildren is not consulted.
        if (itemId instanceof TreeNode) {
            return true;
        }
        return false;
    }

    @Override
    public Item getItem(Object itemId) {
        // Each call wraps the id in a new BeanItem, so the item's properties are the bean getters
        // of TreeNode or EnumItem.
        return itemId == null ? null : new BeanItem<>(itemId);
    }

    @Override
    public Collection<?> getContainerPropertyIds() {
        return null;
    }

    @Override
    public Collection<?> getItemIds() {
        // Collects every id depth-first from the roots into a HashSet, so callers such as refresh
        // and findItem see the ids in no particular tree order.
        Set<Object> ids = new HashSet<>();

        for (Object item : rootItemIds()) {
            addWithChildren(item, ids);
        }

        return ids;
    }

    private void addWithChildren(Object item, Set<Object> ids) {
        ids.add(item);
        // hasChildren is true for every package, so the recursion stops only at leaves.
        if (hasChildren(item)) {
            for (Object child : getChildren(item)) {
                addWithChildren(child, ids);
            }
        }
    }

    @Override
    public Property getContainerProperty(Object itemId, Object propertyId) {
        return null;
    }

    @Override
    public Class<?> getType(Object propertyId) {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean containsId(Object itemId) {
        return true;
    }

    @Override
    public Item addItem(Object itemId) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public Object addItem() throws UnsupportedOperationException {
        return null;
    }

    @Override
    public boolean removeItem(Object itemId) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public boolean addContainerProperty(Object propertyId, Class<?> type, Object defaultValue) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public boolean removeContainerProperty(Object propertyId) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public boolean removeAllItems() throws UnsupportedOperationException {
        return false;
    }
}
