/*
 * Fills a form field with a preset value when a watched property takes one chosen value. The match
 * uses Objects.equals, so a null match value fires on a null property value. The target is written
 * only when it exists and is still empty, so a value already in the field is kept.
 */
package com.telsaria.studio.ui.attribute.form;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

import java.util.Objects;

class ConditionalFieldListener implements PropertyChangeHandler {

    final AttributePropertiesPanel panel;
    Object matchValue;
    Object fieldName;
    Object newValue;
    Form form;

    ConditionalFieldListener(AttributePropertiesPanel panel, Object matchValue, Object fieldName,
                                      Object newValue, Form form) {
        this.panel = panel;
        this.matchValue = matchValue;
        this.fieldName = fieldName;
        this.newValue = newValue;
        this.form = form;
    }

    @Override
    public void onValueChange(Property property) {
        if (Objects.equals(property.getValue(), matchValue)) {
            Field changed = form.getField(fieldName);

            if (changed != null && changed.getValue() == null) {
                // The field is made writable first so the preset value can be stored even if the
                // field was read-only.
                changed.setReadOnly(false);
                FormHelper.setPropertyValue(changed, newValue);
            }
        }
    }
}
