/*
 * Read-only hierarchical container that exposes a view's properties as ViewTreeItem nodes for the
 * panel's tree. Root nodes are built once from the view's properties, and children come from each
 * node. Whether system properties appear is decided on every call from panel.systemPropsVisible,
 * so toggling it needs no rebuild. Mutating calls throw or return fixed values. Two bulk helpers
 * drop audit system attributes from the view model, or mark system roots according to the system
 * properties checkbox.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.View;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

@SuppressWarnings("unchecked")
class ViewTreeContainer implements Container.Hierarchical {
    /**
     * Holds root nodes only. It is filled in the constructor and not reassigned afterwards.
     */
    private List<ViewTreeItem> items;
    final ViewPropertiesPanel panel;

    ViewTreeContainer(ViewPropertiesPanel panel, View view) {
        this.panel = panel;
        items = new ArrayList<>(view.getProperties().size());
        for (View.Property property : view.getProperties()) {
            // Roots get a null parent, which is what isRoot tests. Each root builds its whole
            // subtree in its own constructor.
            items.add(new ViewTreeItem(property, null, panel.idAttributes, view.getEntity()));
        }
    }

    @Override
    public Collection<?> getChildren(Object itemId) {
        // A null id is treated as having no children.
        if (itemId == null) {
            return Collections.emptyList();
        }

        // When system properties are shown, the node's own live list is returned. When they are
        // hidden, a new filtered copy is returned.
        if (panel.systemPropsVisible) {
            return ((ViewTreeItem) itemId).getChildren();
        } else {
            return ((ViewTreeItem) itemId).getChildren().stream()
                    .filter(ViewTreeItem::isNonSystem)
                    .collect(Collectors.toList());
        }
    }

    @Override
    public Object getParent(Object itemId) {
        // A null id yields a null parent rather than an exception.
        return itemId != null ? ((ViewTreeItem) itemId).getParent() : null;
    }

    @Override
    public Collection<?> rootItemIds() {
        // The same per-call visibility rule as getChildren, applied to the roots.
        if (panel.systemPropsVisible) {
            return items;
        } else {
            return items.stream()
                    .filter(ViewTreeItem::isNonSystem)
                    .collect(Collectors.toList());
        }
    }

    @Override
    public boolean setParent(Object itemId, Object newParentId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean areChildrenAllowed(Object itemId) {
        // A node is expandable only when it has children and its property is loaded in the view
        // model.
        return hasChildren(itemId)
                && panel.viewModel.isLoaded(((ViewTreeItem) itemId).getProperty());
    }

    @Override
    public boolean setChildrenAllowed(Object itemId, boolean areChildrenAllowed) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRoot(Object itemId) {
        // A node is a root when it has no parent. This counts hidden system roots too.
        return ((ViewTreeItem) itemId).getParent() == null;
    }

    @Override
    public boolean hasChildren(Object itemId) {
        // Looks at the unfiltered child list, so a node whose children are all hidden system
        // properties still reports children.
        return !((ViewTreeItem) itemId).getChildren().isEmpty();
    }

    @Override
    public Item getItem(Object itemId) {
        // Each call makes a new BeanItem over the node's property.
        return new BeanItem(((ViewTreeItem) itemId).getProperty());
    }

    @Override
    public Collection<?> getContainerPropertyIds() {
        return null;
    }

    @Override
    public Collection<?> getItemIds() {
        // Depth-first order: each node comes before its children, and roots keep their list order.
        List<Object> list = new LinkedList<>();
        for (Object id : rootItemIds()) {
            collectItems(id, list);
        }

        if (panel.systemPropsVisible) {
            return list;
        } else {
            return list.stream()
                    .filter(itemId -> ((ViewTreeItem) itemId).isNonSystem())
                    .collect(Collectors.toList());
        }
    }

    /**
     * Recurses through getChildren, so the visibility filter applies at every level below the
     * roots.
     */
    private void collectItems(Object parentId, List<Object> result) {
        result.add(parentId);
        if (hasChildren(parentId)) {
            for (Object childId : getChildren(parentId)) {
                collectItems(childId, result);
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
        // Reports 0 regardless of how many nodes the tree holds.
        return 0;
    }

    @Override
    public boolean containsId(Object itemId) {
        // Reports every id as present, including ids that are not in the tree.
        return true;
    }

    @Override
    public Item addItem(Object itemId) {
        return null;
    }

    @Override
    public Object addItem() {
        return null;
    }

    @Override
    public boolean removeItem(Object itemId) {
        return false;
    }

    @Override
    public boolean addContainerProperty(Object propertyId, Class<?> type, Object defaultValue) {
        return false;
    }

    @Override
    public boolean removeContainerProperty(Object propertyId) {
        return false;
    }

    @Override
    public boolean removeAllItems() {
        return false;
    }

    /**
     * Works on getItemIds, so only visible nodes are considered. While system properties are
     * hidden, no node passes the isSystem test and nothing is removed.
     */
    public void removeAuditAttributes() {
        getItemIds().stream()
                .map(itemId -> (ViewTreeItem) itemId)
                .filter(item -> item.isSystem() && ViewPropertiesPanel.auditAttributes.contains(item.getProperty().getName()))
                .forEach(item -> panel.viewModel.removeProperty(item.getProperty()));
    }

    public void applySystemPropsCheck() {
        // Does nothing while system properties are hidden.
        if (!panel.systemPropsVisible) {
            return;
        }

        // When checked, every system root is marked loaded and active. When unchecked, only
        // audit-attribute roots are marked inactive; other system roots and loaded flags stay as
        // they are. Nested nodes are never touched.
        if (Boolean.TRUE.equals(panel.systemPropsCheck.getValue())) {
            rootItemIds().stream()
                    .map(itemId -> (ViewTreeItem) itemId)
                    .filter(ViewTreeItem::isSystem)
                    .forEach(item -> {
                        panel.viewModel.markLoaded(item.getProperty());
                        panel.viewModel.markActive(item.getProperty());
                    });
        } else {
            rootItemIds().stream()
                    .map(itemId -> (ViewTreeItem) itemId)
                    .filter(item -> item.isSystem() && ViewPropertiesPanel.auditAttributes.contains(item.getProperty().getName()))
                    .forEach(item -> panel.viewModel.unmarkActive(item.getProperty()));
        }

        // make dirty and recalculate checkbox styles
        panel.viewTree.markAsDirty();
    }
}
