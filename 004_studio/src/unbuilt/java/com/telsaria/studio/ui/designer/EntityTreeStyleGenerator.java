package com.telsaria.studio.ui.designer;

import com.telsaria.studio.ui.util.TreeNode;
import com.vaadin.ui.Tree;

/**
 * Chooses a CSS style name for each tree row by item kind: entity, view, messages for path rows,
 * package for package nodes, and empty for anything else.
 */
class EntityTreeStyleGenerator implements Tree.ItemStyleGenerator {
    final EntitiesNavigatorContent designer;

    EntityTreeStyleGenerator(EntitiesNavigatorContent designer) {
        this.designer = designer;
    }

    @Override
    public String getStyle(Tree source, Object itemId) {
        if (itemId instanceof MetaClassHolder) {
            return decorateStyle("entity", itemId);
        } else if (itemId instanceof ViewHolder) {
            return decorateStyle("view", itemId);
        } else if (itemId instanceof PathHolder) {
            return decorateStyle("messages", itemId);
        } else if (itemId instanceof TreeNode) {
            return "package";
        }

        return "";
    }

    /**
     * Adds opened-in-designer when the navigator reports the item as currently open, so "view"
     * becomes "view opened-in-designer"; package rows never receive it.
     */
    private String decorateStyle(String style, Object object) {
        return designer.isCurrentlyOpen(object) ? style + " " + "opened-in-designer" : style;
    }
}
