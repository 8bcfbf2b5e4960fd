/*
 * Rejects a typed attribute name that already belongs to another attribute of the table being
 * edited.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.ui.common.validation.base.AbstractNotEmptyValidator;

class ExistingAttributeNameValidator  extends AbstractNotEmptyValidator {
        final ColumnMappingEditor columnMappingEditor;

        public ExistingAttributeNameValidator(ColumnMappingEditor columnMappingEditor,
                                              String message) {
            super(message);
            this.columnMappingEditor = columnMappingEditor;
        }

        @Override
        protected boolean isValidNotEmptyValue(String value) {
            Attribute attribute =
                    columnMappingEditor.table.findAttribute(value);
            // If findAttribute returns the edited attribute itself the value passes, so keeping
            // the attribute's current name is accepted.
            return attribute == null || attribute.equals(columnMappingEditor.attribute);
        }
    }
