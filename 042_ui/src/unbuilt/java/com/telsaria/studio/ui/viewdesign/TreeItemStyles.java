/*
 * Picks a CSS style name for each tree item from the selector's state: visible and excluded gives
 * "checked-disabled", visible alone gives "checked", and anything not visible gives "unchecked",
 * even if it is excluded.
 */
package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.common.model.ViewProperty;
import com.vaadin.ui.Tree;

class TreeItemStyles implements Tree.ItemStyleGenerator {
    final ViewPropertiesPanel panel;

    TreeItemStyles(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public String getStyle(Tree source, Object itemId) {
        ViewTreeNode node = (ViewTreeNode) itemId;
        ViewProperty vp = node.getProperty();
        if (panel.viewModel.isVisible(vp)) {
            if (panel.viewModel.isExcluded(vp)) {
                return "checked-disabled";
            } else {
                return "checked";
            }
        } else {
            return "unchecked";
        }
    }
}
