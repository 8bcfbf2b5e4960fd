/*
 * Opens an item's editor on double-click, choosing the entity dialog, view dialog or path editor
 * by the item's kind.
 */
package com.telsaria.studio.ui.designer;

import com.vaadin.event.ItemClickEvent;

class TreeDoubleClickListener implements ItemClickEvent.ItemClickListener {
    final EntitiesNavigatorContent designer;

    TreeDoubleClickListener(EntitiesNavigatorContent designer) {
        this.designer = designer;
    }

    @Override
    public void itemClick(ItemClickEvent event) {
        if (event.isDoubleClick()) {
            Object itemId = event.getItemId();
            // Items the navigator reports as not editable are ignored, as are package nodes and
            // single clicks.
            if (!designer.isEditable(itemId)) return;
            if (itemId instanceof MetaClassHolder) {
                designer.showEntityDialog(false, itemId);
            } else if (itemId instanceof ViewHolder) {
                designer.showViewDialog(false, itemId);
            } else if (itemId instanceof PathHolder) {
                designer.editPathItem(itemId);
            }
        }
    }
}
