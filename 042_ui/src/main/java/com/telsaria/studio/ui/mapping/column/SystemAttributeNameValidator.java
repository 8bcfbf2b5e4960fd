/*
 * Rejects a non-empty attribute name found in the reserved system attribute names, unless the
 * editor's map-to choice is the system attribute option.
 */
package com.telsaria.studio.ui.mapping.column;

import com.telsaria.studio.common.CubaConstants;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import com.telsaria.studio.ui.dbfirst.mapping.ColumnMappingEditor;

class SystemAttributeNameValidator extends AbstractStringValidatorExt {
    final ColumnMappingEditor editor;

    public SystemAttributeNameValidator(ColumnMappingEditor editor, String errorMessage) {
        super(errorMessage);
        this.editor = editor;
    }

    @Override
    protected boolean isValidNotEmptyValue(String s) {
        // For example, a reserved name passes when the map-to value equals SYSTEM_ATTR and fails
        // for any other choice.
        return editor.SYSTEM_ATTR.equals(editor.mapToField.getValue()) || !CubaConstants.SYSTEM_ATTR_NAMES.contains(s);
    }
}
