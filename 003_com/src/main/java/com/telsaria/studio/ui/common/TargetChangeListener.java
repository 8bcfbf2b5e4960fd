/*
 * Recomputes ListBuilder's button states whenever the property this listener is attached to
 * changes value.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.data.Property;

class TargetChangeListener implements Property.ValueChangeListener {
    final ListBuilder builder;

    TargetChangeListener(ListBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        builder.updateButtons();
    }
}
