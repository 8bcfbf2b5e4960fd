/*
 * Gives each tree row its CSS classes. Category nodes get "package". Component wrappers get
 * "polymer-component", plus " opened-in-designer" when the navigator reports that item open. Any
 * other id gets an empty string.
 */
package com.telsaria.studio.ui.polymer;

import com.telsaria.studio.ui.container2.CategoryNode;
import com.vaadin.ui.Tree;

/**
 * Custom style generator for Polymer component tree
 */
class TreeStyleGenerator implements Tree.ItemStyleGenerator {
    final PolymerNavigatorContent treeView;

    TreeStyleGenerator(PolymerNavigatorContent treeView) {
        this.treeView = treeView;
    }

    @Override
    public String getStyle(Tree source, Object itemId) {
        String componentClass = "";
        if (itemId instanceof PolymerComponentNode) {
            componentClass += "polymer-component";
            // The leading space keeps the two classes apart, giving "polymer-component
            // opened-in-designer".
            if (treeView.isOpenedInDesigner(itemId)) {
                componentClass += " opened-in-designer";
            }
        } else if (itemId instanceof CategoryNode) {
            componentClass += "package";
        }
        return componentClass;
    }
}
