/*
 * Reacts to a double-click on a ListBuilder's left table by calling transferSelected, then firing
 * ChangeType.TRANSFER; single clicks are ignored.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.event.ItemClickEvent;

class LeftTableItemClickListener implements ItemClickEvent.ItemClickListener {
    final ListBuilder listBuilder;

    LeftTableItemClickListener(ListBuilder listBuilder) {
        this.listBuilder = listBuilder;
    }

    @Override
    public void itemClick(ItemClickEvent itemClickEvent) {
        if (itemClickEvent.isDoubleClick()) {
            listBuilder.transferSelected();
            listBuilder.fireChange(ListBuilder.ChangeType.TRANSFER);
        }
    }
}
