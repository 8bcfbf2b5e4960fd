/*
 * Passes each EnumType newly chosen in the form's type field to the panel's values editor through
 * setType.
 */
package com.telsaria.studio.ui.enumdesign.properties;

import com.telsaria.studio.common.model.EnumType;
import com.vaadin.data.Property;

class TypeChangeListener implements Property.ValueChangeListener {
    final PropertyFieldFactory factory;

    TypeChangeListener(PropertyFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        factory.panel.valuesEditor.setType((EnumType) event.getProperty().getValue());
    }
}
