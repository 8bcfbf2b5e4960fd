/*
 * Supplies CSS style names for navigator tree items by kind: screens, packages, modules and
 * messages files. Items that the owner reports as selected get an extra style.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.util.TreeNode;
import com.vaadin.ui.Tree;

class TreeItemStyles implements Tree.ItemStyleGenerator {

    final ScreensNavigator owner;

    TreeItemStyles(ScreensNavigator screensNavigator) {
        owner = screensNavigator;
    }

    @Override
    public String getStyle(Tree tree, Object itemId) {
        if (itemId instanceof ScreenNode) {
            // The screen with id "mainWindow" gets its own style name instead of "screen".
            boolean mainWindow = "mainWindow".equals(((ScreenNode) itemId).getScreen().getId());
            String style = mainWindow ? "main-window-screen" : "screen";
            // The leading space makes the item carry two separate style names.
            if (owner.isItemSelected(itemId))
                style += " opened-in-designer";
            return style;
        } else if (itemId instanceof TreeNode) {
            return "package";
        } else if (itemId instanceof Module) {
            // Asks the owner's screen tree for the module's children, so a module with an empty
            // package list is styled as childless.
            boolean childless = owner.screensTree.getChildren(itemId).size() == 0;
            return childless ? "childless" : "";
        } else if (itemId instanceof MessagesNode) {
            String style = "messages";
            if (owner.isItemSelected(itemId))
                style += " opened-in-designer";
            return style;
        } else {
            return "";
        }
    }

}
