/*
 * Fills one form field with a preset value when a watched property takes a given trigger value.
 * The trigger value, target field name, value to set and form are all fixed at construction.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.ui.common.PropertyListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

import java.util.Objects;

class FieldValueListener implements PropertyListener {

    Object fieldValue;

    Object triggerValue;

    Object fieldName;

    Form form;

    final AttributePropertiesPanel $host;

    FieldValueListener(AttributePropertiesPanel panel, Object triggerValue, Object fieldName, Object valueToSet,
                       Form form) {
        $host = panel;
        this.triggerValue = triggerValue;
        this.fieldName = fieldName;
        this.fieldValue = valueToSet;
        this.form = form;
    }

    @Override
    public void propertyChanged(Property property) {
        Object value = property.getValue();
        if (Objects.equals(value, triggerValue)) {
            Field field = form.getField(fieldName);
            // Only an existing field that is still empty gets the value, so anything the user
            // already entered is kept. The field is made writable first so the value can be set
            // even if it was read-only.
            if (field != null && field.getValue() == null) {
                field.setReadOnly(false);
                FormHelper.setPropertyValue(field, fieldValue);
            }
        }
    }
}
