/*
 * Validates a field value against the page's currently selected database type. With HSQL selected,
 * the trimmed value must match Patterns.USER_NAME. With any other type this check accepts the
 * value.
 */
package com.telsaria.studio.ui.importproject;

import com.telsaria.studio.common.Patterns;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.ui.common.validation.base.AbstractNotEmptyValidator;

class NonEmptyFieldValidator extends AbstractNotEmptyValidator {
    final ProjectPropertiesPage page;

    public NonEmptyFieldValidator(ProjectPropertiesPage page, String fieldName) {
        super(fieldName);
        this.page = page;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        return (DbType)this.page.typeSelect.getValue() != com.telsaria.studio.common.model.DbType.HSQL || Patterns.USER_NAME.matcher(value.trim()).matches();
    }
}
