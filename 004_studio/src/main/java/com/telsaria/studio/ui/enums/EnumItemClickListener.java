/*
 * Opens the enum editor when an enum leaf is double-clicked; single clicks and package nodes are
 * ignored. The enum shown in the designer is found by reference, so double-clicking the enum that
 * is already open leaves the editor as it is instead of reopening it.
 */
package com.telsaria.studio.ui.enums;

import com.telsaria.studio.ui.enumd.EnumDesignPage;

import com.vaadin.event.ItemClickEvent;

class EnumItemClickListener implements ItemClickEvent.ItemClickListener {
    final EnumsNavigator navigator;

    EnumItemClickListener(EnumsNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void itemClick(ItemClickEvent event) {
        if (event.isDoubleClick() && event.getItemId() instanceof EnumItem) {
            final EnumItem enumItem = (EnumItem) event.getItemId();
            boolean enumOpened = navigator.currentPage instanceof EnumDesignPage &&
                    ((EnumDesignPage) navigator.currentPage).getEnum() == enumItem.getEnum();
            if (!enumOpened) {
                navigator.openEditor(false, enumItem);
            }
        }
    }
}
