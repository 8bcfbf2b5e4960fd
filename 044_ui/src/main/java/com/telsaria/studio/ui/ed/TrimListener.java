/*
 * Trims whitespace from a string property's value on each change and writes the trimmed value
 * back.
 */
package com.telsaria.studio.ui.ed;

import com.vaadin.data.Property;

public class TrimListener implements Property.ValueChangeListener {

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String value = (String) event.getProperty().getValue();

        if (value == null) {
            return;
        }

        String trimmed = value.trim();
        // If setting the value fires this listener again, the equality check turns that second
        // call into a no-op.
        if (!trimmed.equals(value) && !event.getProperty().isReadOnly()) {
            event.getProperty().setValue(trimmed);
        }
    }
}
