/*
 * Exposes the inherited textField of PropertyField and lets callers set the text shown when the
 * value is null.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.ui.sd.layout.model.prop.edit.PropertyField;
import com.vaadin.ui.TextField;

public class PopupTextField extends PropertyField {

    public TextField getTextField() {
        return textField;
    }

    public void setNullRepresentation(String nullRepresentation) {
        textField.setNullRepresentation(nullRepresentation);
    }
}
