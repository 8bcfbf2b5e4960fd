package com.telsaria.studio.ui.mapping.column;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.ui.common.validation.text.NotEmptyValidator;

class ExistingAttributeNameValidator extends NotEmptyValidator {
    final ColumnMappingEditor editor;

    public ExistingAttributeNameValidator(ColumnMappingEditor editor, String errorMessage) {
        super(errorMessage);
        this.editor = editor;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        Attribute old = editor.table.findAttribute(value);
        return old == null || old.equals(editor.attribute);
    }
}
