package com.telsaria.studio.ui.util;

import com.vaadin.ui.Tree;

public class TreeHelper {

    /**
     * Expands TreeNode and all ancestors till the root
     */
    public static void expandItemsRecursivelyUp(Tree tree, Object node) {
        // Recursion ends at a root, whose parent is null; a null node does nothing.
        if (node != null) {
            tree.expandItem(node);
            expandItemsRecursivelyUp(tree, tree.getParent(node));
        }
    }
}
