/*
 * Refreshes the ListBuilder's arrow buttons through updateButtons each time the right table's
 * selection changes.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.data.Property;

class RightTableValueChangeListener implements Property.ValueChangeListener {
    final ListBuilder listBuilder;

    RightTableValueChangeListener(ListBuilder listBuilder) {
        this.listBuilder = listBuilder;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        listBuilder.updateButtons();
    }
}
