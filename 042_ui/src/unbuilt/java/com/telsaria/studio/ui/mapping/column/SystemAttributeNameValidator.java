package com.telsaria.studio.ui.mapping.column;

import com.telsaria.studio.common.SystemAttributes;
import com.telsaria.studio.ui.common.validation.text.NotEmptyValidator;

class SystemAttributeNameValidator extends NotEmptyValidator {
    final ColumnMappingEditor editor;

    public SystemAttributeNameValidator(ColumnMappingEditor editor, String errorMessage) {
        super(errorMessage);
        this.editor = editor;
    }

    @Override
    protected boolean isValidNotEmptyValue(String s) {
        return editor.systemAttrLabel.equals(editor.mapToBox.getValue()) || !SystemAttributes.names.contains(s);
    }
}
