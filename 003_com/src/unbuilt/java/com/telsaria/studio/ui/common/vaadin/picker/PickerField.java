/*
 * Picker field whose text part is a plain TextField that shows null as an empty string.
 */
package com.telsaria.studio.ui.common.vaadin.picker;

import com.vaadin.ui.TextField;

public class PickerField extends AbstractPickerField {
    @Override
    public void createTextField() {
        textField = new TextField();
        setNullRepresentation("");
    }

    /**
     * Both accessors cast textField to TextField, which createTextField assigns.
     */
    public void setNullRepresentation(String nullRepresentation) {
        ((TextField) textField).setNullRepresentation(nullRepresentation);
    }

    public String getNullRepresentation() {
        return ((TextField) textField).getNullRepresentation();
    }
}
