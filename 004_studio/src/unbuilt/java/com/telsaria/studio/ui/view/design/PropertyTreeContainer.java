/*
 * Presents a fixed list of PropertyTreeItem roots to a Vaadin tree as a hierarchical container,
 * and uses the item objects themselves as item ids. Children and parents come straight from the
 * items' own links, so the hierarchy reflects the current state of those objects. The structure
 * cannot be changed through the container, because setParent and setChildrenAllowed throw. When
 * the view changes, callers build a new container and set it on the tree.
 */
package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.common.model.ViewProperty;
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

/**
 * A simple tree data source
 */
class PropertyTreeContainer implements Container.Hierarchical {

    private List<PropertyTreeItem> items;

    final ViewPropertiesPanel panel;

    PropertyTreeContainer(ViewPropertiesPanel panel, ViewDescriptor view) {
        this.panel = panel;
        // Only top-level properties become roots; each PropertyTreeItem constructor builds its
        // root's subtree.
        items = new ArrayList<>(view.getProperties().size());
        for (ViewProperty property : view.getProperties()) {
            items.add(new PropertyTreeItem(property, null));
        }
    }

    @Override
    public Collection<?> getChildren(Object itemId) {
        // Returns the item's live child list, so a reloadChildren on an item shows up here without
        // rebuilding the container.
        return itemId != null ? ((PropertyTreeItem) itemId).getChildren() : Collections.emptyList();
    }

    @Override
    public Object getParent(Object itemId) {
        return itemId != null ? ((PropertyTreeItem) itemId).getParent() : null;
    }

    @Override
    public Collection<?> rootItemIds() {
        return items;
    }

    @Override
    public boolean setParent(Object itemId, Object newParentId) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean areChildrenAllowed(Object itemId) {
        // An item can be expanded only when it has children and its property is declared, so an
        // undeclared property shows as a leaf even when it has sub-properties.
        return hasChildren(itemId) && panel.propertyState.isDeclared(((PropertyTreeItem) itemId).getProperty());
    }

    @Override
    public boolean setChildrenAllowed(Object itemId, boolean areChildrenAllowed) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRoot(Object itemId) {
        // Roots are exactly the items the constructor created with a null parent.
        return ((PropertyTreeItem) itemId).getParent() == null;
    }

    @Override
    public boolean hasChildren(Object itemId) {
        return !((PropertyTreeItem) itemId).getChildren().isEmpty();
    }

    @Override
    public Item getItem(Object itemId) {
        // A new BeanItem wraps the property on each call, so the item exposes the property's bean
        // getters.
        return new BeanItem(((PropertyTreeItem) itemId).getProperty());
    }

    @Override
    public Collection<?> getContainerPropertyIds() {
        return null;
    }

    @Override
    public Collection<?> getItemIds() {
        // Walks each root depth-first. The set uses the identity equality of PropertyTreeItem, so
        // each node object is counted once.
        Set<Object> itemIds = new HashSet<>();
        for (Object object : rootItemIds()) {
            collectItemIds(object, itemIds);
        }
        return itemIds;
    }

    private void collectItemIds(Object itemId, Set<Object> itemIds) {
        itemIds.add(itemId);
        // Recursion stops at items whose child list is empty.
        if (hasChildren(itemId)) {
            for (Object object : getChildren(itemId)) {
                collectItemIds(object, itemIds);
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
