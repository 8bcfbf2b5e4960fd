/*
 * Expands an item and then each ancestor in turn, stopping once a parent is null.
 */
package com.telsaria.studio.ui.util;

import com.vaadin.ui.Tree;

public class TreeHelper {

    public static void expandItemsRecursivelyUp(Tree tree, Object item) {
        if (item != null) {
            tree.expandItem(item);
            Object parentItem = tree.getParent(item);
            expandItemsRecursivelyUp(tree, parentItem);
        }
    }

}
