/*
 * Enables and shows one named field when the watched property takes triggerValue while the edited
 * attribute's propertyId holds expectedValue. It never disables or hides anything, so undoing this
 * is left to other listeners.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

import java.util.Objects;

class FieldEnableListener implements PropertyChangeHandler {

    private Object triggerValue;
    private Object fieldName;
    private Object expectedValue;
    private Object propertyId;
    private Boolean requiredFlag;
    final AttributePropertiesPanel editor;

    FieldEnableListener(AttributePropertiesPanel editor, Object triggerValue, Object propertyId, Object expectedValue, Object fieldName, Boolean requiredFlag) {
        this.editor = editor;
        this.triggerValue = triggerValue;
        this.fieldName = fieldName;
        this.propertyId = propertyId;
        this.expectedValue = expectedValue;
        this.requiredFlag = requiredFlag;
    }

    @Override
    public void onValueChange(Property property) {
        // Objects.equals is used here, so a null triggerValue matches a cleared property.
        if (Objects.equals(property.getValue(), triggerValue)) {
            // equals is called on expectedValue, so it must not be null.
            if (expectedValue.equals(editor.attributeItem.getItemProperty(propertyId).getValue())) {
                Field field = editor.props.getField(fieldName);
                field.setEnabled(true);
                editor.props.setVisibleField(field, true);
                // A null requiredFlag leaves the field's required state unchanged.
                if (requiredFlag != null)
                    field.setRequired(requiredFlag);
            }
        }
    }
}
