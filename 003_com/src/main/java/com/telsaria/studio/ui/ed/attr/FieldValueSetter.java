/*
 * Fills one named field of the given form with a preset value whenever the watched property equals
 * expectedValue. The field is only set if it exists and is still empty, so a value already entered
 * is never overwritten.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

import java.util.Objects;

class FieldValueSetter implements PropertyChangeHandler {
    Object expectedValue;
    Object fieldName;
    Object value;
    Form form;
    final AttributePropertiesPanel panel;

    FieldValueSetter(AttributePropertiesPanel panel, Object expectedValue, Object fieldName,
                     Object value, Form form) {
        this.panel = panel;
        this.expectedValue = expectedValue;
        this.fieldName = fieldName;
        this.value = value;
        this.form = form;
    }

    @Override
    public void onValueChange(Property property) {
        if (Objects.equals(property.getValue(), expectedValue)) {
            Field field = form.getField(fieldName);
            if (field != null && field.getValue() == null) {
                // The field is made writable first because it may have been set read-only before
                // the value is written.
                field.setReadOnly(false);
                FormHelper.setPropertyValue(field, value);
            }
        }
    }
}
