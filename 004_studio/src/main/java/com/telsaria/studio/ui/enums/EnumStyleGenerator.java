package com.telsaria.studio.ui.enums;

import com.telsaria.studio.ui.enumd.EnumDesignPage;

import com.telsaria.studio.ui.util.TreeNode;
import com.vaadin.ui.Tree;

class EnumStyleGenerator implements Tree.ItemStyleGenerator {
    final EnumsNavigator navigator;

    EnumStyleGenerator(EnumsNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public String getStyle(Tree source, Object itemId) {
        // The enum open in the designer is found by reference. EnumsNavigator.pageChanged marks
        // the tree dirty so this restyles after the editor closes.
        if (itemId instanceof EnumItem) {
            if (navigator.currentPage instanceof EnumDesignPage &&
                    ((EnumItem) itemId).getEnum() == ((EnumDesignPage) navigator.currentPage).getEnum()) {

                return "enum opened-in-designer";
            } else {
                return "enum";
            }
        } else if (itemId instanceof TreeNode) {
            return "package";
        } else {
            // Any other id gets no style.
            return "";
        }
    }
}
