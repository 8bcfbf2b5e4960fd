/*
 * Adapts a Vaadin field to StringCallback: each accepted string becomes the field's value.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Field;

public class FieldValueCallback implements StringCallback {
    private Field field;

    public FieldValueCallback(Field field) {
        this.field = field;
    }

    @Override
    public void accept(String s) {
        field.setValue(s);
    }
}
