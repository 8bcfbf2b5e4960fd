/*
 * Toggles a tree property on click. A shown property is hidden along with its subtree and the
 * editor pane. A hidden one is registered, expanded and, for class types, opened in the attribute
 * editor. Clicks on excluded properties change nothing.
 */
package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.ui.TreeClickAction;

import java.util.HashSet;

class TreeItemClickHandler implements TreeClickAction {
    final ViewPropertiesPanel panel;

    TreeItemClickHandler(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void handleNodeClick(Object itemId) {
        ViewTreeNode node = (ViewTreeNode) itemId;
        ViewProperty property = node.getProperty();
        boolean isVisible = panel.viewModel.isVisible(property);
        boolean isExcluded = panel.viewModel.isExcluded(property);
        if (!isExcluded) {
            if (isVisible) {
                panel.viewModel.hideProperty(property);

                // Clearing the nested view and its name drops the sub-selection, so showing the
                // property again starts from the empty set registered below.
                node.getChildren().clear();
                node.getProperty().setView(null);
                node.getProperty().setViewName(null);

                collapseNode(node.getParent());

                if (panel.splitPanel.getSecondComponent() != null) {
                    panel.splitPanel.removeComponent(panel.splitPanel.getSecondComponent());
                }
            } else {
                panel.viewModel.registerProperty(property, new HashSet<>());

                node.reloadChildren();
                panel.tree.expandItem(node);

                if (property.isClass()) {
                    panel.showAttributeEditor(property);
                }
            }
            panel.tree.markAsDirty();
        }
    }

    /**
     * Hides the parent property once none of its children stays visible; only this one level is
     * checked, not the parent's own ancestors.
     */
    private void collapseNode(ViewTreeNode parent) {
        if (parent == null) {
            return;
        }
        if (panel.viewModel.noneVisible(parent.getChildren())) {
            panel.viewModel.hideProperty(parent.getProperty());
            parent.getChildren().clear();
        }
    }
}
