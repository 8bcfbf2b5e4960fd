package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.common.model.View;
import com.vaadin.ui.Tree;

class TreeItemStyleGenerator implements Tree.ItemStyleGenerator {
    final ViewPropertiesPanel panel;

    TreeItemStyleGenerator(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public String getStyle(Tree source, Object itemId) {
        View.Property property = ((ViewTreeItem) itemId).getProperty();
        // Loaded and active gives checked-disabled. Loaded only gives checked. Anything not loaded
        // gives unchecked. The itemId must be a ViewTreeItem.
        if (panel.viewModel.isLoaded(property)) {
            if (panel.viewModel.isActive(property)) {
                return "checked-disabled";
            }
            return "checked";
        }
        return "unchecked";
    }
}
