/*
 * Value listener for one field of an options dialog: each change stores the field's new value in
 * the shared map under the bound entry's key.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.data.Property;

import java.util.Map;

class OptionsDialogValueListener implements Property.ValueChangeListener {

    private final Map booleanValues;
    private final Map.Entry entry;
    private final OptionsDialog dialog;

    OptionsDialogValueListener(OptionsDialog dialog, Map booleanValues, Map.Entry entry) {
        this.dialog = dialog;
        this.booleanValues = booleanValues;
        this.entry = entry;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        // The field value must be a Boolean or null, because any other type makes this cast throw
        // ClassCastException.
        booleanValues.put(entry.getKey(), (Boolean) valueChangeEvent.getProperty().getValue());
    }
}
