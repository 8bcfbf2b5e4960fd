/*
 * Expands a tree item and then each of its ancestors in turn, stopping once getParent returns null
 * above the root.
 */
package com.telsaria.studio.ui.container2;

import com.vaadin.ui.Tree;

public class TreeExpander {
    public static void expandPath(Tree tree, Object item) {
        if (item == null)
            return;
        tree.expandItem(item);
        Object parent = tree.getParent(item);
        expandPath(tree, parent);
    }
}
