/*
 * Presents a tree of PropertyNode objects as a Vaadin hierarchical container. The nodes themselves
 * serve as item ids, and each request for an item gets a fresh BeanItem over the node's property.
 * The root nodes are built once from the view's properties. While owner.showSystemProperties is
 * off, required nodes are hidden from the roots, from the children and from getItemIds alike.
 * Which properties are actually in the view is held by the owner's tree model. The last two
 * methods add required and audit-field properties to that model or remove them.
 */
package com.telsaria.studio.ui.viewproperties;

import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.telsaria.studio.common.model.View;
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
import java.util.stream.Collectors;

class PropertyTreeContainer implements Container.Hierarchical {

    private List<PropertyNode> nodes;
    final ViewPropertiesPanel owner;

    PropertyTreeContainer(ViewPropertiesPanel owner, View view) {
        this.owner = owner;
        // All roots and their subtrees share owner.idAttributeNames as the paths used for the
        // required check.
        nodes = new ArrayList<>(view.getProperties().size());
        for (View.Property property : view.getProperties()) {
            PropertyNode node = new PropertyNode(property, null, owner.idAttributeNames, view.getEntity());
            nodes.add(node);
        }
    }

    @Override
    public Collection<?> getChildren(Object itemId) {
        // A null item id has no children.
        if (itemId == null) {
            return Collections.emptyList();
        }
        if (owner.showSystemProperties) {
            return ((PropertyNode) itemId).getChildren();
        } else {
            // When system properties are shown, this returns the node's own list. Otherwise it
            // builds a new list per call with the required children left out.
            return ((PropertyNode) itemId).getChildren().stream().filter(PropertyNode::isOptional).collect(Collectors.toList());
        }
    }

    public Object getParent(Object itemId) {
        return itemId != null ? ((PropertyNode) itemId).getParent() : null;
    }

    @Override
    public Collection<?> rootItemIds() {
        if (owner.showSystemProperties) {
            return nodes;
        } else {
            // Same filtering as getChildren, applied to the roots.
            return nodes.stream().filter(PropertyNode::isOptional).collect(Collectors.toList());
        }
    }

    public boolean setParent(Object o, Object o2) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean areChildrenAllowed(Object o) {
        // A node may have children only if it has child nodes and its property is in the tree
        // model. A class property not yet added is therefore refused children even when it has
        // sub-properties.
        return hasChildren(o) && owner.treeModel.containsProperty(((PropertyNode) o).getProperty());
    }

    public boolean setChildrenAllowed(Object o, boolean b) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean isRoot(Object o) {
        return ((PropertyNode) o).getParent() == null;
    }

    @Override
    public boolean hasChildren(Object itemId) {
        // Counts every child node, including required ones that getChildren may hide.
        return !((PropertyNode) itemId).getChildren().isEmpty();
    }

    @Override
    public Item getItem(Object o) {
        // Wraps the View.Property, not the node, in a new BeanItem on each call.
        return new BeanItem(((PropertyNode) o).getProperty());
    }

    @Override
    public Collection<?> getContainerPropertyIds() {
        return null;
    }

    // Walks the whole tree starting from the visible roots.
    @Override
    public Collection<?> getItemIds() {
        Set<Object> itemIds = new HashSet<>();
        for (Object rootItemId : rootItemIds()) {
            collectItemIds(rootItemId, itemIds);
        }
        // When system properties are hidden, only optional nodes are returned.
        return owner.showSystemProperties ? itemIds :
                itemIds.stream().filter(itemId -> ((PropertyNode) itemId).isOptional()).collect(Collectors.toSet());
    }

    private void collectItemIds(Object itemId, Set<Object> set) {
        set.add(itemId);
        // The walk goes through getChildren, so the subtrees of hidden nodes are not visited.
        if (hasChildren(itemId)) {
            for (Object childId : getChildren(itemId)) {
                collectItemIds(childId, set);
            }
        }
    }

    @Override
    public Property getContainerProperty(Object o, Object o2) {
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
    public boolean containsId(Object o) {
        return true;
    }

    @Override
    public Item addItem(Object o) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public Object addItem() throws UnsupportedOperationException {
        return null;
    }

    @Override
    public boolean removeItem(Object o) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public boolean addContainerProperty(Object o, Class<?> aClass, Object o2) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public boolean removeContainerProperty(Object o) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public boolean removeAllItems() throws UnsupportedOperationException {
        return false;
    }

    /**
     * Removes from the tree model each required node whose name is an audit field. It finds such
     * nodes only while showSystemProperties is on, because otherwise getItemIds has already
     * dropped required nodes.
     */
    public void removeSpecialProperties() {
        getItemIds().stream()
                .map(itemId -> (PropertyNode) itemId)
                .filter(node -> node.isRequired() && ViewPropertiesPanel.AUDIT_FIELDS.contains(node.getProperty().getName()))
                .forEach(node -> owner.treeModel.removeProperty(node.getProperty()));
    }

    /**
     * Does nothing while system properties are hidden.
     */
    public void applyRootSelection() {
        if (!owner.showSystemProperties)
            return;

        // When the box is ticked, every required root is put into the model and marked loaded, and
        // PropertyToggleHandler will not toggle loaded properties. When it is unticked, only
        // required audit-field roots lose the loaded mark, and they stay in the model.
        if (Boolean.TRUE.equals(owner.systemPropertiesCheck.getValue())) {
            rootItemIds().stream()
                    .map(rootItemId -> (PropertyNode) rootItemId)
                    .filter(PropertyNode::isRequired)
                    .forEach(node -> {
                        owner.treeModel.putProperty(node.getProperty());
                        owner.treeModel.addLoaded(node.getProperty());
                    });
        } else {
            rootItemIds().stream()
                    .map(rootItemId -> (PropertyNode) rootItemId)
                    .filter(node -> node.isRequired() && ViewPropertiesPanel.AUDIT_FIELDS.contains(node.getProperty().getName()))
                    .forEach(node -> {
                        owner.treeModel.removeLoaded(node.getProperty());
                    });
        }
        // Repaints the tree in both cases.
        owner.viewTree.markAsDirty();
    }
}
