/*
 * A picker whose input is a CodeEditor in single-row mode, and whose getValue turns a null value
 * into an empty string.
 */
package com.telsaria.studio.ui.common.vaadin.picker;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;

public class AutocompletePickerField extends AbstractPickerField {

    @Override
    public void createTextField() {
        textField = new CodeEditor();
        ((CodeEditor) textField).setSingleRowMode(true);
    }

    @Override
    public String getValue() {
        return Strings.nullToEmpty(super.getValue());
    }
}
