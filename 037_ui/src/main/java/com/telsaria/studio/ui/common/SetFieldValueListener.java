/*
 * Writes a fixed value into a form field when the observed property equals the expected value; if
 * the field is not in the form, the event is ignored.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

import java.util.Objects;

class SetFieldValueListener implements PropertyChangeHandler {

    Object expectedValue;
    Object fieldId;
    Object newValue;
    Form form;

    SetFieldValueListener(Object expectedValue, Object fieldId, Object newValue, Form form) {
        this.expectedValue = expectedValue;
        this.fieldId = fieldId;
        this.newValue = newValue;
        this.form = form;
    }

    @Override
    public void onValueChange(Property property) {
        if (Objects.equals(property.getValue(), expectedValue)) {
            Field field = form.getField(fieldId);
            if (field != null) {
                // Read-only is cleared first so the write is accepted, and it stays off afterwards
                // instead of being restored.
                field.setReadOnly(false);
                field.setValue(newValue);
            }
        }
    }
}
