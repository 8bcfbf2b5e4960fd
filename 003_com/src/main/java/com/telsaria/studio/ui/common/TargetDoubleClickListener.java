/*
 * On a double click, removes the selected items with ListBuilder.removeSelected and fires a REMOVE
 * change; single clicks are ignored.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.event.ItemClickEvent;

class TargetDoubleClickListener implements ItemClickEvent.ItemClickListener {
    final ListBuilder builder;

    TargetDoubleClickListener(ListBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void itemClick(ItemClickEvent event) {
        if (event.isDoubleClick()) {
            builder.removeSelected();
            builder.fireChange(ListBuilder.ChangeType.REMOVE);
        }
    }
}
