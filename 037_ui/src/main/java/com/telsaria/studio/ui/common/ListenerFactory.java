/*
 * Static factory for the form-reacting property handlers, which keeps their classes
 * package-private. Each call binds a target field id and a form. The handler looks the field up
 * again on every notification, so the field may be added to the form after the handler is created.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Form;

public class ListenerFactory {

    /**
     * With no required or readOnly argument, the field keeps its current required and read-only
     * flags when shown.
     */
    public static PropertyChangeHandler enableOnValue(Object expectedValue, Object fieldId, Form form) {
       return new ShowFieldListener(expectedValue, fieldId, form);
    }

    public static PropertyChangeHandler enableOnValue(Object expectedValue, Object fieldId, Form form, boolean required) {
        return new ShowFieldListener(expectedValue, fieldId, form, required);
    }

    public static PropertyChangeHandler enableOnValue(Object expectedValue, Object fieldId, Form form, boolean required, boolean readOnly) {
        return new ShowFieldListener(expectedValue, fieldId, form, required, readOnly);
    }

    public static PropertyChangeHandler hideOnValue(Object expectedValue, Object fieldId, Form form) {
        // By default the field is hidden but its value is not cleared.
        return new HideFieldListener(expectedValue, fieldId, form, false);
    }

    public static PropertyChangeHandler hideOnValue(Object expectedValue, Object fieldId, Form form, Boolean clearOnHide) {
        return new HideFieldListener(expectedValue, fieldId, form, clearOnHide);
    }

    public static PropertyChangeHandler setValueOnMatch(Object expectedValue, Object fieldId, Object newValue, Form form) {
        return new SetFieldValueListener(expectedValue, fieldId, newValue, form);
    }

    /**
     * This handler reacts to any change, not to a matching value: editable true makes the field
     * writable, and false makes it read-only.
     */
    public static PropertyChangeHandler setReadOnlyOnMatch(Object fieldId, Form form, boolean editable) {
        return new ReadOnlyFieldListener(fieldId, form, editable);
    }

    /**
     * Takes no expected value, so the field is cleared on every notification.
     */
    public static PropertyChangeHandler clearOnMatch(Object fieldId, Form form) {
        return new ClearFieldListener(form, fieldId);
    }
}
