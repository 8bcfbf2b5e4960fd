/*
 * Supplies CSS style names for navigator tree nodes by node type, and adds "opened-in-designer" to
 * a node the navigator reports as its current editor.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.container2.CategoryNode;
import com.vaadin.ui.Tree;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;

class EntityTreeStyleGenerator implements Tree.ItemStyleGenerator {
    final DataModelNavigatorContent navigator;

    EntityTreeStyleGenerator(DataModelNavigatorContent navigator) {
        this.navigator = navigator;
    }

    @Override
    public String getStyle(Tree tree, Object itemId) {
        // The base-project check comes before the EntityItem check, so base nodes always get
        // "entity base-project" and never the opened marker.
        if (itemId instanceof BaseProjectEntityNode)
            return "entity base-project";
        if (itemId instanceof EntityItem)
            return styleFor("entity", itemId);
        if (itemId instanceof EnumItem)
            return styleFor("enum", itemId);
        if (itemId instanceof ViewItem)
            return styleFor("view", itemId);
        if (itemId instanceof PathItem)
            return styleFor("messages", itemId);
        if (itemId instanceof QueryItem)
            return styleFor("rest-query", itemId);
        if (itemId instanceof CategoryNode)
            return "package";
        return "";
    }

    private String styleFor(String styleName, Object itemId) {
        // Example: a view node that is open in the designer gets "view opened-in-designer";
        // otherwise it gets plain "view".
        return navigator.isCurrentEditor(itemId) ? styleName + " " + "opened-in-designer" : styleName ;
    }
}
