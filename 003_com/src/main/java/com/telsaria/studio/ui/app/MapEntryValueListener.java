/*
 * On each value change, stores the field's new value in the target map under the given entry's
 * key.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.data.Property;

import java.util.Map;

class MapEntryValueListener implements Property.ValueChangeListener {
    final OptionsDialog owner;
    final Map target;
    final Map.Entry entry;

    MapEntryValueListener(OptionsDialog optionDialog, Map target, Map.Entry entry) {
        this.owner = optionDialog;
        this.target = target;
        this.entry = entry;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The value must be a Boolean or null, or the cast throws.
        target.put(entry.getKey(), (Boolean) event.getProperty().getValue());
    }
}
