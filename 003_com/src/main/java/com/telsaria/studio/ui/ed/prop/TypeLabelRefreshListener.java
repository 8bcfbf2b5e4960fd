/*
 * Keeps one type label in the attributes table current: when the row's property changes, the label
 * text is recomputed by the generator for that row's item id.
 */
package com.telsaria.studio.ui.ed.prop;

import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.ui.Label;

class TypeLabelRefreshListener implements ValueChangeListener {
    final Label label;

    final Object itemId;

    final TypeColumnGenerator generator;

    TypeLabelRefreshListener(TypeColumnGenerator generator, Label label, Object itemId) {
        this.generator = generator;
        this.label = label;
        this.itemId = itemId;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        label.setValue(generator.getTypeValue(itemId));
    }
}
