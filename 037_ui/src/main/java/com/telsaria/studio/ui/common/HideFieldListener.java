/*
 * Hides a form field when the observed property's value equals the expected value. The comparison
 * uses Objects.equals, so null matches null. On a match it also drops the field's required and
 * read-only flags and can clear its value. Any other value leaves the field untouched.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.Layout;

import java.util.Objects;

class HideFieldListener implements PropertyChangeHandler {

    private Object expectedValue;
    private Object fieldId;
    private Form form;
    private Boolean clearOnHide;

    HideFieldListener(Object expectedValue, Object fieldId, Form form, Boolean clearOnHide) {
        this.expectedValue = expectedValue;
        this.fieldId = fieldId;
        this.form = form;
        this.clearOnHide = clearOnHide;
    }

    @Override
    public void onValueChange(Property property) {
        if (Objects.equals(property.getValue(), expectedValue)) {
            Field field = form.getField(fieldId);
            if (field == null) {
                return;
            }
            Layout layout = form.getLayout();
            // A FormGridLayout is asked to hide the field through setVisibleField; with any other
            // layout the field component itself is hidden.
            if (layout instanceof FormGridLayout) {
                ((FormGridLayout) layout).setVisibleField(field, false);
            } else {
                field.setVisible(false);
            }
            field.setRequired(false);
            field.setReadOnly(false);
            // Read-only was already switched off above, so clearing the value here cannot be
            // refused.
            if (clearOnHide) {
                field.setValue(null);
            }
        }
    }
}
