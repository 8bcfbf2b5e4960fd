/*
 * Undoes a field's configuration under the same two conditions used for enabling. When the watched
 * property equals triggerValue and the attribute's propertyId holds expectedValue, the named field
 * is hidden and made optional and editable, and its value is cleared if asked.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

import java.util.Objects;

class FieldResetListener implements PropertyChangeHandler {

    private Object triggerValue;
    private Object fieldName;
    private Object expectedValue;
    private Object propertyId;
    private Boolean clearOnReset;
    final AttributePropertiesPanel editor;

    FieldResetListener(AttributePropertiesPanel editor, Object triggerValue, Object propertyId, Object expectedValue, Object fieldName, Boolean clearOnReset) {
        this.editor = editor;
        this.triggerValue = triggerValue;
        this.fieldName = fieldName;
        this.propertyId = propertyId;
        this.expectedValue = expectedValue;
        this.clearOnReset = clearOnReset;
    }

    @Override
    public void onValueChange(Property property) {
        // Both the trigger and the expected value must match, so a trigger alone has no effect.
        if (Objects.equals(property.getValue(), triggerValue)) {
            if (expectedValue.equals(editor.attributeItem.getItemProperty(propertyId).getValue())) {
                Field field = editor.props.getField(fieldName);
                editor.props.setVisibleField(field, false);
                // Required and read-only are reset so that a hidden field cannot block validation
                // or stay locked when it is shown again.
                field.setRequired(false);
                field.setReadOnly(false);
                // clearOnReset is unboxed here, so it must not be null.
                if (clearOnReset) {
                    FormHelper.setPropertyValue(field, null);
                }
            }
        }
    }
}
