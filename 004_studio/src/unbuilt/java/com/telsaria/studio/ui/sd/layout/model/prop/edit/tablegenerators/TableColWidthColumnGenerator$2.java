/*
 * Validator for the column-width generator that hands each non-empty value to the generator's
 * validateValue.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.ui.common.validation.base.AbstractNotEmptyValidator;

class TableColWidthColumnGenerator$2 extends AbstractNotEmptyValidator {
    final TableColWidthColumnGenerator generator;

    TableColWidthColumnGenerator$2(TableColWidthColumnGenerator generator, String errorMessage) {
        super(errorMessage);
        this.generator = generator;
    }

    @Override
    protected boolean isValidNotEmptyValue(String s) {
        return this.generator.validateValue(s);
    }
}
