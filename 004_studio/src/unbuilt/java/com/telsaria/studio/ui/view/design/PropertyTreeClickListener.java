/*
 * Toggles a property when its checkbox in the tree is clicked. An undeclared property is loaded
 * with its children and shown; a declared one is removed together with its children. Properties
 * that are already loaded are ignored.
 */
package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.ui.CheckListener;

import java.util.HashSet;

class PropertyTreeClickListener implements CheckListener {

    final ViewPropertiesPanel panel;

    PropertyTreeClickListener(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onItemChecked(Object item) {
        PropertyTreeItem treeItem = (PropertyTreeItem) item;
        ViewProperty property = treeItem.getProperty();
        boolean isDeclared = panel.propertyState.isDeclared(property);

        if (!panel.propertyState.isLoaded(property)) {
            if (isDeclared) {
                panel.propertyState.removeProperty(property);
                treeItem.getChildren().clear();
                // Clearing the nested view and view name drops the child view the property pointed
                // to.
                treeItem.getProperty().setView(null);
                treeItem.getProperty().setViewName(null);
                // The parent node is removed too once all of its children are absent, so a parent
                // with no checked children does not stay declared.
                clearSubtree(treeItem.getParent());
                if (panel.splitPanel.getSecondComponent() != null)
                    panel.splitPanel.removeComponent(panel.splitPanel.getSecondComponent());
            } else {
                panel.propertyState.loadProperty(property, new HashSet<>());
                // Children are rebuilt after loading so the new sub-properties appear, and the
                // node is expanded to show them.
                treeItem.reloadChildren();
                panel.propertyTree.expandItem(treeItem);

                if (property.isClass()) {
                    panel.showPropertyDetails(property);
                }
            }

            // Repaints the tree so the style generator restyles the toggled nodes.
            panel.propertyTree.markAsDirty();
        }
    }

    private void clearSubtree(PropertyTreeItem item) {
        if (item != null && panel.propertyState.isAbsent(item.getChildren())) {
            panel.propertyState.removeProperty(item.getProperty());
            item.getChildren().clear();
        }
    }

}
