/*
 * Enables and shows a form field when the observed property equals the expected value, and can
 * also set its required and read-only flags. A value that does not match does nothing, so hiding
 * the field for other values needs a separate handler. The field is looked up by id on each
 * notification.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.Layout;

import java.util.Objects;

class ShowFieldListener implements PropertyChangeHandler {

    private Object expectedValue;
    private Object fieldId;
    private Form form;
    /**
     * Null means the field's required flag is left as it is; only the longer constructors set this
     * field.
     */
    private Boolean required;
    /**
     * Null means the read-only flag is left unchanged; only the five-argument constructor sets it.
     */
    private Boolean readOnly;

    ShowFieldListener(Object expectedValue, Object fieldId, Form form) {
        this.expectedValue = expectedValue;
        this.fieldId = fieldId;
        this.form = form;
    }

    ShowFieldListener(Object expectedValue, Object fieldId, Form form, Boolean required) {
        this.expectedValue = expectedValue;
        this.fieldId = fieldId;
        this.form = form;
        this.required = required;
    }

    ShowFieldListener(Object expectedValue, Object fieldId, Form form, Boolean required, Boolean readOnly) {
        this.expectedValue = expectedValue;
        this.fieldId = fieldId;
        this.form = form;
        this.required = required;
        this.readOnly = readOnly;
    }

    @Override
    public void onValueChange(Property property) {
        if (Objects.equals(property.getValue(), expectedValue)) {
            Field field = form.getField(fieldId);
            if (field == null) {
                return;
            }
            // The field is enabled again on every match; nothing in this handler disables it.
            field.setEnabled(true);
            Layout layout = form.getLayout();
            if (layout instanceof FormGridLayout) {
                ((FormGridLayout) layout).setVisibleField(field, true);
            } else {
                field.setVisible(true);
            }
            if (required != null) {
                field.setRequired(required);
            }
            if (readOnly != null) {
                // Example: enableOnValue(Boolean.TRUE, id, form, true, false) shows the field once
                // the property becomes TRUE, and makes it required and editable.
                field.setReadOnly(readOnly);
            }
        }
    }
}
