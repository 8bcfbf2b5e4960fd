/*
 * Wraps one menu tree node for drag and drop under a single custom data flavor, which the transfer
 * handler uses both to offer the node and to read it back.
 */
package com.telsaria.studio.intellij.ui.menu;

import com.telsaria.studio.backend.dom.menu.MenuConfigItemBase;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import org.jetbrains.annotations.NotNull;

class MenuItemTransferable implements Transferable {

    /**
     * Equality with this one flavor is the only check made on both the offering and the reading
     * side.
     */
    static final DataFlavor CUBA_MENU_ITEM = new DataFlavor(MenuConfigItemBase.class, "CUBA menu item");

    private MenuTreeNode menuTreeNode;

    MenuItemTransferable(MenuTreeNode menuTreeNode) {
        this.menuTreeNode = menuTreeNode;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {CUBA_MENU_ITEM};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return CUBA_MENU_ITEM.equals(flavor);
    }

    @NotNull
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Any other flavor raises the standard exception, which the handler's node lookup turns
        // into null.
        if (flavor.equals(CUBA_MENU_ITEM)) {
            // The node itself is returned, not a copy, so the receiving side works on the live
            // tree node.
            return menuTreeNode;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }
}
