/*
 * Gives each tree item a CSS style name by node type. Entity, enum, view and messages items that
 * the grid builder reports as open also get "opened-in-designer".
 */
package com.telsaria.studio.ui.entitytree;

import com.telsaria.studio.ui.tree.PackageNode;
import com.vaadin.ui.Tree;

class EntityTreeStyleGenerator implements Tree.ItemStyleGenerator {
    final GridBuilder owner;

    EntityTreeStyleGenerator(GridBuilder owner) {
        this.owner = owner;
    }

    @Override
    public String getStyle(Tree tree, Object itemId) {
        return itemId instanceof EntityNode ? withStyle("entity", itemId)
                : itemId instanceof EnumNode ? withStyle("enum", itemId)
                : itemId instanceof ViewNode ? withStyle("view", itemId)
                : itemId instanceof MessagesNode ? withStyle("messages", itemId)
                : itemId instanceof PackageNode ? "package"
                : "";
    }

    private String withStyle(String type, Object itemId) {
        return owner.isOpenedInDesigner(itemId)
                ? type + " " + "opened-in-designer"
                : type;
    }
}
