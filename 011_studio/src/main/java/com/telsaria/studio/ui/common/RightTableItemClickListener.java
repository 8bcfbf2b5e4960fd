/*
 * Reacts to a double-click on a ListBuilder's right table by calling removeSelected, then firing
 * ChangeType.REMOVE; single clicks are ignored.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.event.ItemClickEvent;

class RightTableItemClickListener implements ItemClickEvent.ItemClickListener {
    final ListBuilder listBuilder;

    RightTableItemClickListener(ListBuilder listBuilder) {
        this.listBuilder = listBuilder;
    }

    @Override
    public void itemClick(ItemClickEvent itemClickEvent) {
        if (itemClickEvent.isDoubleClick()) {
            listBuilder.removeSelected();
            listBuilder.fireChange(ListBuilder.ChangeType.REMOVE);
        }
    }
}
