/*
 * When the watched property's new value equals matchValue, this fills the form field named by
 * propertyName with targetValue. Objects.equals is used, so a null matchValue matches a null
 * value.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.ui.common.PropertyListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

import java.util.Objects;

class FieldValueMatcher implements PropertyListener {

    Object matchValue;
    Object propertyName;
    Object targetValue;
    Form form;

    final AttributePropertiesPanel panel;

    FieldValueMatcher(AttributePropertiesPanel attributePropertiesPanel, Object matchValue, Object propertyName, Object targetValue, Form owner) {
        panel = attributePropertiesPanel;
        this.matchValue = matchValue;
        this.propertyName = propertyName;
        this.targetValue = targetValue;
        this.form = owner;
    }

    @Override
    public void propertyChanged(Property property) {
        if (Objects.equals(property.getValue(), matchValue)) {
            Field field = this.form.getField(propertyName);
            // The target field is left alone if it is missing from the form or already holds a
            // value, so an entry the user made is never overwritten. The field is unlocked first
            // because it may have been set read-only.
            if (field != null && field.getValue() == null) {
                field.setReadOnly(false);
                FormHelper.setPropertyValue(field, targetValue);
            }
        }
    }
}
