/*
 * On a double click, moves the selected items with ListBuilder.transferSelected and fires a
 * TRANSFER change; single clicks are ignored.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.event.ItemClickEvent;

class SourceDoubleClickListener implements ItemClickEvent.ItemClickListener {
    final ListBuilder builder;

    SourceDoubleClickListener(ListBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void itemClick(ItemClickEvent event) {
        if (event.isDoubleClick()) {
            builder.transferSelected();
            builder.fireChange(ListBuilder.ChangeType.TRANSFER);
        }
    }
}
