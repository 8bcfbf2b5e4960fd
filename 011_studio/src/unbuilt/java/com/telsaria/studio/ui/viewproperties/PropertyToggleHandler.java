/*
 * Toggles a tree item into or out of the view being edited. Removing it drops the property from
 * the tree model, clears its child nodes and its view reference, and may drop the parent as well.
 * Adding it loads the property into the model, rebuilds and expands its child nodes, and opens the
 * detail panel for class properties.
 */
package com.telsaria.studio.ui.viewproperties;

import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.telsaria.studio.ui.ItemActionHandler;

import java.util.HashSet;

class PropertyToggleHandler implements ItemActionHandler {

    final ViewPropertiesPanel owner;

    PropertyToggleHandler(ViewPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void handle(Object itemId) {
        PropertyNode node = (PropertyNode) itemId;
        View.Property property = node.getProperty();
        boolean contains = owner.treeModel.containsProperty(property);
        // A property marked as loaded is not toggled at all: nothing is added, removed or
        // repainted.
        if (!owner.treeModel.isLoaded(property)) {
            if (contains) {
                owner.treeModel.removeProperty(property);
                // The children, the view and the view name are all reset, so a later re-add starts
                // without a nested view.
                node.getChildren().clear();
                node.getProperty().setView(null);
                node.getProperty().setViewName(null);
                deselect(node.getParent());
                if (owner.splitPanel.getSecondComponent() != null) {
                    owner.splitPanel.removeComponent(owner.splitPanel.getSecondComponent());
                }
            } else {
                // Each load gets a fresh empty set. reloadChildren runs afterwards so the node
                // picks up the sub-properties now on the property.
                owner.treeModel.loadProperty(property, new HashSet<>());
                node.reloadChildren();
                owner.viewTree.expandItem(node);
                if (property.isClass()) {
                    owner.showViewProperty(property);
                }

            }
            // Repaints the tree after either branch.
            owner.viewTree.markAsDirty();
        }
    }

    // Removes the parent as well once none of its children are left in the view.
    private void deselect(PropertyNode parent) {
        // Checks only one level up; the grandparent is never examined.
        if (parent != null && owner.treeModel.isDisjointFrom(parent.getChildren())) {
            owner.treeModel.removeProperty(parent.getProperty());
            parent.getChildren().clear();
        }
    }
}
