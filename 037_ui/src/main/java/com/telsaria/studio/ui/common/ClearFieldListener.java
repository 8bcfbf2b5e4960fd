/*
 * Clears a form field each time the handler fires, whatever the observed property's value is. The
 * field is looked up by id in the form at call time, so a field that is not present is skipped.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

final class ClearFieldListener implements PropertyChangeHandler {

    final Form form;
    final Object fieldId;

    ClearFieldListener(Form form, Object fieldId) {
        this.form = form;
        this.fieldId = fieldId;
    }

    @Override
    public void onValueChange(Property property) {
        Field field = form.getField(fieldId);
        if (field != null) {
            // The read-only flag is lifted for a moment so that setValue(null) is accepted, and is
            // then put back to what it was.
            boolean readOnly = field.isReadOnly();
            field.setReadOnly(false);
            field.setValue(null);
            field.setReadOnly(readOnly);
        }
    }
}
