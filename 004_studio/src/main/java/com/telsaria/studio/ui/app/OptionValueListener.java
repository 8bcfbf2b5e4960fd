/*
 * Keeps the options map given to OptionDialog in step with its check boxes: each change writes the
 * box's new Boolean state back under that option's title, so the caller reads choices from its own
 * map.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.data.Property;

import java.util.Map;

class OptionValueListener implements Property.ValueChangeListener {

    final Map values;
    final Map.Entry entry;
    final OptionDialog dialog;

    OptionValueListener(OptionDialog dialog, Map values, Map.Entry entry) {
        this.dialog = dialog;
        this.values = values;
        this.entry = entry;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        values.put(entry.getKey(), (Boolean) event.getProperty().getValue());
    }
}
