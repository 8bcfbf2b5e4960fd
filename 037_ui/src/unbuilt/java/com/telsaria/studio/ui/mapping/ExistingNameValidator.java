/*
 * Rejects an attribute name that another attribute of the editor's entity already uses; a free
 * name, or the name of the attribute being edited itself, passes, so keeping the current name is
 * valid.
 */
package com.telsaria.studio.ui.mapping;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.ui.common.validation.base.AbstractFieldValidator;

class ExistingNameValidator extends AbstractFieldValidator {
    final ColumnMappingEditor editor;

    public ExistingNameValidator(ColumnMappingEditor editor, String errorMessage) {
        super(errorMessage);
        this.editor = editor;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        Attribute existingAttribute = editor.entity.findAttribute(value);
        if (existingAttribute == null || existingAttribute.equals(editor.attribute))
            return true;
        return false;
    }
}
