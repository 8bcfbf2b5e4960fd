/*
 * Gives each tree node a CSS style from the property state: declared and loaded gives
 * checked-disabled, declared only gives checked, and anything else gives unchecked. The click
 * listener ignores loaded properties, which matches the disabled look.
 */
package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.common.model.ViewProperty;
import com.vaadin.ui.Tree;

class PropertyStyleGenerator implements Tree.ItemStyleGenerator {

    final ViewPropertiesPanel panel;

    PropertyStyleGenerator(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public String getStyle(Tree tree, Object itemId) {
        ViewProperty prop = ((PropertyTreeItem) itemId).getProperty();

        if (panel.propertyState.isDeclared(prop)) {
            if (panel.propertyState.isLoaded(prop)) {
                return "checked-disabled";
            } else {
                return "checked";
            }
        }
        return "unchecked";
    }
}
