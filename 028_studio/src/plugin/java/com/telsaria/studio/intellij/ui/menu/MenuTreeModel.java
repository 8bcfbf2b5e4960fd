/*
 * Tree model whose root getter returns the menu node type, sparing callers a cast.
 */
package com.telsaria.studio.intellij.ui.menu;

import javax.swing.tree.DefaultTreeModel;

public class MenuTreeModel extends DefaultTreeModel {

    MenuTreeModel(MenuTreeNode root) {
        super(root);
    }

    @Override
    public MenuTreeNode getRoot() {
        return (MenuTreeNode) super.getRoot();
    }
}
