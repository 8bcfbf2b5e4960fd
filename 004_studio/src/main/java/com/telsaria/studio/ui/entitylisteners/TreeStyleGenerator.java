/*
 * Gives each tree row a style. A listener row gets listener, plus opened-in-designer when its
 * instance is the one in the current designer page. A package row gets package, and any other id
 * an empty style. It reads currentView, so pageChanged repaints the tree when the designer is
 * left.
 */
package com.telsaria.studio.ui.entitylisteners;

import com.telsaria.studio.ui.listener.EntityListenerDesignPage;
import com.telsaria.studio.ui.util.TreeNode;
import com.vaadin.ui.Tree;

@SuppressWarnings("serial")
class TreeStyleGenerator implements Tree.ItemStyleGenerator {
    final EntityListenersNavigator owner;

    TreeStyleGenerator(EntityListenersNavigator owner) {
        this.owner = owner;
    }

    @Override
    public String getStyle(Tree source, Object itemId) {
        if (itemId instanceof ListenerTreeItem) {
            boolean isCurrent = owner.currentView instanceof EntityListenerDesignPage &&
                    (((ListenerTreeItem) itemId).getEntity() ==
                            ((EntityListenerDesignPage) owner.currentView).getListener());
            if (isCurrent) {
                return "listener opened-in-designer";
            } else {
                return "listener";
            }
        } else if (itemId instanceof TreeNode) {
            return "package";
        } else {
            return "";
        }
    }
}
