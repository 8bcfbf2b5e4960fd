/*
 * Rejects a name listed in SystemAttributes.RESERVED_NAMES unless the editor's mapping type is the
 * system attribute caption.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.dbfirst.SystemAttributes;
import com.telsaria.studio.ui.common.validation.base.AbstractNotEmptyValidator;

class ReservedSystemNameValidator extends AbstractNotEmptyValidator {
        final ColumnMappingEditor columnMappingEditor;

        public ReservedSystemNameValidator(ColumnMappingEditor columnMappingEditor, String message) {
            super(message);
            this.columnMappingEditor = columnMappingEditor;
        }

        @Override
        protected boolean isValidNotEmptyValue(String s) {
            Object mappingValue = columnMappingEditor.mappingTypeSelect.getValue();
            // Example: with the business type selected a reserved name fails; with the system type
            // selected, any name passes this check.
            return columnMappingEditor.systemAttrCaption.equals(mappingValue)
                    || !SystemAttributes.RESERVED_NAMES.contains(s);

        }
    }
