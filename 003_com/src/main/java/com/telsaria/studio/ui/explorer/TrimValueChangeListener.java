/*
 * Value change listener that removes leading and trailing whitespace from a string property and
 * writes the result back.
 */
package com.telsaria.studio.ui.explorer;

import com.vaadin.data.Property;

public class TrimValueChangeListener implements Property.ValueChangeListener {
    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String value = (String) event.getProperty().getValue();
        if (value == null) {
            return;
        }
        String trimmedValue = value.trim();
        // It writes back only when trimming changed the value, so the change event fired by
        // setValue finds nothing left to trim and stops. Read-only properties are left untouched.
        if (!trimmedValue.equals(value) && !event.getProperty().isReadOnly()) {
            event.getProperty().setValue(trimmedValue);
        }
    }
}
