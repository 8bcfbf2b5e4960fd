/*
 * Server-side check that decides whether a drag inside the menu tree may drop at the hovered spot.
 * It rejects drags from any other component, drops onto the dragged node itself or onto nothing,
 * middle drops into leaf-type items, top or bottom drops beside the root, any move of a base item,
 * drops over a non-base screen whose parent is a base item, and separators dropped onto a base
 * item.
 */
package com.telsaria.studio.ui.md;

import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.AbstractSelect.AbstractSelectTargetDetails;

class MenuItemDropCriterion extends ServerSideCriterion {
    final MenuItemDropHandler dropHandler;

    MenuItemDropCriterion(MenuItemDropHandler dropHandler) {
        this.dropHandler = dropHandler;
    }

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        // Only drags that start in the page's menu tree and carry a data-bound transferable are
        // considered.
        if (dragEvent.getTransferable().getSourceComponent() != dropHandler.page.menuTree
                || !(dragEvent.getTransferable() instanceof DataBoundTransferable)) {
            return false;
        }

        DataBoundTransferable t = (DataBoundTransferable) dragEvent.getTransferable();
        AbstractSelectTargetDetails dropTargetData =
                (AbstractSelectTargetDetails) dragEvent.getTargetDetails();

        MenuItemNode dropOverItem = (MenuItemNode) dropTargetData.getItemIdOver();
        MenuItemNode currentItem = (MenuItemNode) t.getItemId();

        // A node cannot be dropped onto itself, and a drop over empty space has no target.
        if (currentItem.equals(dropOverItem) || dropOverItem == null) {
            return false;
        }

        // Screens, separators, beans and classes cannot hold children, so only top or bottom
        // placement beside them is allowed.
        if ((dropOverItem.type == MenuDesignPage.MenuItemType.SCREEN ||
                dropOverItem.type == MenuDesignPage.MenuItemType.SEPARATOR ||
                dropOverItem.type == MenuDesignPage.MenuItemType.BEAN ||
                dropOverItem.type == MenuDesignPage.MenuItemType.CLASS) &&
                VerticalDropLocation.MIDDLE.equals(dropTargetData.getDropLocation())) {
            return false;
        }

        // The root can only receive items into itself; it has no siblings.
        if (dropOverItem.type == MenuDesignPage.MenuItemType.ROOT && !VerticalDropLocation.MIDDLE.equals(dropTargetData.getDropLocation())) {
            return false;
        }

        // Base items cannot be moved at all.
        if (currentItem.baseItem) {
            return false;
        }

        if (dropOverItem.type == MenuDesignPage.MenuItemType.SCREEN && !dropOverItem.baseItem && dropOverItem.parent.baseItem) {
            return false;
        }

        if (currentItem.type == MenuDesignPage.MenuItemType.SEPARATOR && dropOverItem.baseItem) {
            return false;
        }

        return true;
    }
}
