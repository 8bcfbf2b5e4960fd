package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.vaadin.ui.AbstractField;

/**
 * PropertyField whose input is a single-row code editor, so that the editors can attach attribute
 * suggestions to it (see getCodeEditor).
 */
public class PropertyAutocompleteField extends PropertyField {

    protected CodeEditor codeEditor;

    public PropertyAutocompleteField() {
        codeEditor = new CodeEditor();
        codeEditor.setWidth("100%");
        codeEditor.setSingleRowMode(true);
    }

    public CodeEditor getCodeEditor() {
        return codeEditor;
    }

    @Override
    protected AbstractField<String> getInputField() {
        return codeEditor;
    }
}
