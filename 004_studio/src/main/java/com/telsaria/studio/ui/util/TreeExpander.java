package com.telsaria.studio.ui.util;

import com.vaadin.ui.Tree;

public class TreeExpander {

    /**
     * Expands specified item of the tree and all its parents
     */
    public static void expandWithParents(Tree tree, Object item) {
        // Recursion ends at a root, whose parent is null.
        if (item != null) {
            tree.expandItem(item);
            expandWithParents(tree, tree.getParent(item));
        }
    }
}
