/*
 * Validates a non-empty attribute name by rejecting it when the editor's entity already has a
 * different attribute with that name.
 */
package com.telsaria.studio.ui.mapping.column;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import com.telsaria.studio.ui.dbfirst.mapping.ColumnMappingEditor;

class ExistingAttributeNameValidator extends AbstractStringValidatorExt {
    final ColumnMappingEditor editor;

    public ExistingAttributeNameValidator(ColumnMappingEditor editor, String errorMessage) {
        super(errorMessage);
        this.editor = editor;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        EntityAttribute old = editor.entity.getAttributeEx(value);
        // A match on the attribute being edited is accepted, so keeping its current name passes,
        // while a name held by another attribute fails.
        return old == null || old.equals(editor.attribute);
    }
}
