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
        View.Property property = ((ViewPropertiesPanel.PropertyNode) itemId).getProperty();
        // Checked and disabled gives checked-disabled. Checked only gives checked. Anything unchecked
        // gives unchecked. The itemId must be a PropertyNode.
        if (panel.viewBuilder.isChecked(property)) {
            if (panel.viewBuilder.isDisabled(property)) {
                return "checked-disabled";
            }
            return "checked";
        }
        return "unchecked";
    }
}
