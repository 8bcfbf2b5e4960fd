/*
 * Sets a form field's read-only flag to the opposite of editable each time the handler fires,
 * whatever the property's value; a field missing from the form is ignored.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

class ReadOnlyFieldListener implements PropertyChangeHandler {

    Object fieldId;
    Form form;
    boolean editable;

    ReadOnlyFieldListener(Object fieldId, Form form, boolean editable) {
        this.fieldId = fieldId;
        this.form = form;
        this.editable = editable;
    }

    @Override
    public void onValueChange(Property property) {
        Field field = form.getField(fieldId);
        if (field != null) {
            field.setReadOnly(!editable);
        }
    }
}
