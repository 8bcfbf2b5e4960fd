/*
 * Applies a drop in the menu tree by moving the dragged node relative to the node under the
 * pointer. The drop location picks the relation: bottom places it after, top before, middle into.
 * The accept criterion wraps MenuItemDropCriterion in an auto-scroll criterion for the tree panel,
 * so drop only runs for positions that check accepted.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.ui.sd.layout.dd.criterions.AutoScrollOnTree;
import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.Tree;

class MenuItemDropHandler implements DropHandler {
    final MenuDesignPage page;

    MenuItemDropHandler(MenuDesignPage page) {
        this.page = page;
    }

    @Override
    public void drop(DragAndDropEvent dragAndDropEvent) {
        Transferable transferable = dragAndDropEvent.getTransferable();
        Tree.TreeTargetDetails targetDetails =
                (Tree.TreeTargetDetails) dragAndDropEvent.getTargetDetails();

        // The dragged node is read from the transferable under the itemId key.
        MenuItemNode source = (MenuItemNode) transferable.getData("itemId");
        MenuItemNode target = (MenuItemNode) targetDetails.getItemIdOver();

        // A missing source or target makes the drop a no-op.
        if (source != null && target != null) {
            VerticalDropLocation location = targetDetails.getDropLocation();

            // Do not perform if source is in parent chain of target
            if (isAncestor(target, source)) {
                return;
            }

            if (location == VerticalDropLocation.BOTTOM) {
                page.moveItem(source, target, MenuDesignPage.InsertRelation.AFTER);
            } else if (location == VerticalDropLocation.TOP) {
                page.moveItem(source, target, MenuDesignPage.InsertRelation.BEFORE);
            } else if (location == VerticalDropLocation.MIDDLE) {
                page.moveItem(source, target, MenuDesignPage.InsertRelation.INTO);
            }
            // The editor is refreshed only when the moved node is the selected one.
            if(page.menuTree.isSelected(source)) {
                page.refreshEditor();
            }
            // The whole tree, with its child components, is marked for repaint so the moved node
            // is redrawn in its new place.
            page.menuTree.markAsDirtyRecursive();
        }
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        MenuItemDropCriterion criterion = new MenuItemDropCriterion(this);
        // The string names the tree panel handed to the auto-scroll criterion.
        AutoScrollOnTree tree = new AutoScrollOnTree("menu-tree-panel");
        tree.setServerSideCriterion(criterion);
        return tree;
    }

    /**
     * Walks up parent links from the target; for example dragging a menu onto its own grandchild
     * meets the menu two steps up, so the drop is ignored instead of making a node its own
     * ancestor.
     */
    private boolean isAncestor(MenuItemNode destination, MenuItemNode source) {
        MenuItemNode item = destination;

        while (item != null) {
            if (item == source) {
                return true;
            }

            item = item.parent;
        }

        return false;
    }
}
