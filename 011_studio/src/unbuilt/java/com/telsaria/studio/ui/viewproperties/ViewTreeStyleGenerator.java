/*
 * Gives each attribute tree node a CSS style name from the panel's tracker. A property the view
 * does not contain is unchecked and an included one is checked. An included one the tracker
 * reports as loaded is checked-disabled.
 */
package com.telsaria.studio.ui.viewproperties;

import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.vaadin.ui.Tree;

class ViewTreeStyleGenerator implements Tree.ItemStyleGenerator {
    final ViewPropertiesPanel owner;

    ViewTreeStyleGenerator(ViewPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public String getStyle(Tree tree, Object itemId) {
        // Every item id must be a PropertyNode, or this cast fails.
        View.Property treeItemProperty = ((PropertyNode) itemId).getProperty();
        if (owner.treeModel.containsProperty(treeItemProperty)) {
            if (owner.treeModel.isLoaded(treeItemProperty)) {
                return "checked-disabled";
            }
            return "checked";
        } else {
            return "unchecked";
        }
    }
}
