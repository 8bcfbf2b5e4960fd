/*
 * Toggles a tree node's property when a value is accepted, but only if the view model reports it
 * as inactive. A loaded property is removed from the model, and its children, view and view name
 * are cleared. Its parent may be removed too, and the nested-property panel is closed. An unloaded
 * property is tracked, its children are rebuilt and expanded, and class properties show their
 * nested properties.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.ValueAcceptor;

import java.util.HashSet;

class ViewTreeListener implements ValueAcceptor {
    final ViewPropertiesPanel panel;

    ViewTreeListener(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void accept(Object value) {
        ViewTreeItem treeItem = (ViewTreeItem) value;
        View.Property property = treeItem.getProperty();
        boolean loaded = panel.viewModel.isLoaded(property);

        // For an active property nothing changes, and the tree is not even marked dirty.
        if (!panel.viewModel.isActive(property)) {
            if (loaded) {
                panel.viewModel.removeProperty(property);
                // The node's children are cleared so the tree shows none under the removed
                // property.
                treeItem.getChildren().clear();
                property.setView(null);
                property.setViewName(null);
                // Only the direct parent is checked; the check does not continue further up the
                // tree.
                clearEmptyParent(treeItem.getParent());
                if (panel.splitPanel.getSecondComponent() != null) {
                    panel.splitPanel.removeComponent(panel.splitPanel.getSecondComponent());
                }
            } else {
                // Starts tracking with an empty set, then rebuilds the node's children from the
                // property's current sub-properties.
                panel.viewModel.trackProperty(property, new HashSet<>());
                treeItem.rebuildChildren();
                panel.viewTree.expandItem(treeItem);

                if (property.isClass()) {
                    panel.showNestedProperties(property);
                }
            }
            panel.viewTree.markAsDirty();
        }
    }

    /**
     * Removes the parent's property and clears the parent's children when canAccessAll holds for
     * those children. Top-level nodes have a null parent and are skipped.
     */
    private void clearEmptyParent(ViewTreeItem parentTreeItem) {
        if (parentTreeItem != null && panel.viewModel.canAccessAll(parentTreeItem.getChildren())) {
            View.Property parent = parentTreeItem.getProperty();
            panel.viewModel.removeProperty(parent);
            parentTreeItem.getChildren().clear();
        }
    }
}
