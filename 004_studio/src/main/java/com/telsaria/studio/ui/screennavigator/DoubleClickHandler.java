/*
 * Reacts to double clicks in the screens navigator tree by opening the clicked item through the
 * owning ScreensNavigator. Screen nodes open in the designer and messages nodes open as files, but
 * only when the owner allows the item to be edited.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.vaadin.event.ItemClickEvent;

class DoubleClickHandler implements ItemClickEvent.ItemClickListener {

        final ScreensNavigator owner;

        DoubleClickHandler(ScreensNavigator screensNavigator) {
            owner = screensNavigator;
        }

        @Override
        public void itemClick(ItemClickEvent event) {
            // Single clicks fall through untouched, so selection is left to other listeners.
            if (!event.isDoubleClick()) return;
            Object selectedItem = event.getItemId();
            if (!owner.canEditItem(selectedItem))
                return;
            if (selectedItem instanceof ScreenNode) {
                // The check compares Screen identity, so a double click on the screen already
                // shown in the active design page does not open it again.
                boolean itemIsOpened = owner.activeComponent instanceof ScreenDesignPage && ((ScreenDesignPage) owner.activeComponent).getScreen() == ((ScreenNode) selectedItem).getScreen();
                if (!itemIsOpened) {
                    owner.openItem(false, selectedItem);
                }
            } else if (selectedItem instanceof MessagesNode) {
                // Module and package items are ignored, since only these two leaf kinds lead to an
                // open call.
                owner.openFileItem(selectedItem);
            }
        }
    }
