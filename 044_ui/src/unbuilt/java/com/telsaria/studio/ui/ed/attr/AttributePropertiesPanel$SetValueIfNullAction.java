package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.PropertyAction;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

import java.util.Objects;

/**
 * When the source value equals onValue (null matches null), fills the target field, but only if it
 * is empty.
 */
class AttributePropertiesPanel$SetValueIfNullAction implements PropertyAction {
    Object onValue;
    Object targetPropertyId;
    Object targetNewValue;
    Form form;
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$SetValueIfNullAction(AttributePropertiesPanel panel, Object onValue,
            Object targetPropertyId, Object targetNewValue, Form form) {
        this.panel = panel;
        this.onValue = onValue;
        this.targetPropertyId = targetPropertyId;
        this.targetNewValue = targetNewValue;
        this.form = form;
    }

    @Override
    public void fire(Property ds) {
        if (Objects.equals(ds.getValue(), onValue)) {
            Field field = form.getField(targetPropertyId);
            if (field != null && field.getValue() == null) {
                // Read-only is cleared first so a read-only target can be filled. The field
                // remains editable afterwards.
                field.setReadOnly(false);
                FormHelper.setPropertyValue(field, targetNewValue);
            }
        }
    }
}
