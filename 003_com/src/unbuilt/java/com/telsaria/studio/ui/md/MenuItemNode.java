/*
 * Tree node wrapping one menu model item, with a base-item flag, a display type, and mutable
 * parent and child links that the container and the drop handler edit in place.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.common.model.MenuItem2;

import java.util.ArrayList;
import java.util.List;

public class MenuItemNode {
    final MenuItem2 item;
    final boolean baseItem;
    final MenuDesignPage.MenuItemType type;
    MenuItemNode parent;
    /**
     * Starts empty; children are added and removed in this list directly.
     */
    List<MenuItemNode> children = new ArrayList<>();

    MenuItemNode(MenuItem2 item, boolean baseItem, MenuDesignPage.MenuItemType type) {
        this.item = item;
        this.baseItem = baseItem;
        this.type = type;
    }

    /**
     * The identifier is also the node's text form, through toString.
     */
    String getIdentifier() {
        return item.getItemIdentifier();
    }

    @Override
    public String toString() {
        return getIdentifier();
    }
}
