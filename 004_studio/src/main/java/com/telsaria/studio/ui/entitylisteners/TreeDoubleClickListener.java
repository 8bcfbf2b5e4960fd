/*
 * Opens the designer on a listener item when it is double-clicked, unless that same listener
 * instance is already shown by the current designer page. Single clicks and package nodes are
 * ignored.
 */
package com.telsaria.studio.ui.entitylisteners;

import com.telsaria.studio.ui.listener.EntityListenerDesignPage;
import com.vaadin.event.ItemClickEvent;

@SuppressWarnings("serial")
class TreeDoubleClickListener implements ItemClickEvent.ItemClickListener {
    final EntityListenersNavigator owner;

    TreeDoubleClickListener(EntityListenersNavigator owner) {
        this.owner = owner;
    }

    @Override
    public void itemClick(ItemClickEvent event) {
        if (event.isDoubleClick() && event.getItemId() instanceof ListenerTreeItem) {
            ListenerTreeItem selectedItem = (ListenerTreeItem) event.getItemId();
            // Reference comparison, the same test canOpenInDesigner applies.
            boolean isSelectedInDesigner = owner.currentView instanceof EntityListenerDesignPage &&
                    (((EntityListenerDesignPage) owner.currentView).getListener() == selectedItem.getEntity());
            if (!isSelectedInDesigner) {
                owner.openDesigner(false, selectedItem);
            }
        }
    }
}
