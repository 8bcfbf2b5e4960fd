/*
 * Adapts a Vaadin Field to StringSetter by forwarding each string straight to the field's
 * setValue.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Field;

public class FieldValueSetter implements StringSetter {

    private Field targetField;

    public FieldValueSetter(Field targetField) {
        this.targetField = targetField;
    }

    @Override
    public void setValue(String value) {
        this.targetField.setValue(value);
    }
}
