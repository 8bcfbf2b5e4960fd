/*
 * Uses a plain Vaadin TextField as the picker's text component, with an empty null representation
 * so a null value shows as empty text; the accessors cast textField, so they expect that
 * TextField.
 */
package com.telsaria.studio.ui.common.vaadin.picker;

import com.vaadin.ui.TextField;

public class PickerField extends AbstractPickerField {
    @Override
    @SuppressWarnings("unchecked")
    public void createTextField() {
        textField = new TextField();
        setNullRepresentation("");
    }

    @SuppressWarnings("unchecked")
    public void setNullRepresentation(String nullRepresentation) {
        ((TextField) textField).setNullRepresentation(nullRepresentation);
    }

    public String getNullRepresentation() {
        return ((TextField) textField).getNullRepresentation();
    }
}
