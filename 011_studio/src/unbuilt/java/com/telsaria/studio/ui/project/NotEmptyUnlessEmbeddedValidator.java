/*
 * Text field check that accepts any non-empty value unless HSQL is chosen in the page's type box,
 * in which case the trimmed value must match Patterns.EMBEDDED_VALUE_PATTERN.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.Patterns;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.ui.common.field.validator.ValidatedTextField;

class NotEmptyUnlessEmbeddedValidator extends ValidatedTextField {
    final DbPropertiesForm page;

    public NotEmptyUnlessEmbeddedValidator(DbPropertiesForm page, String requiredError) {
        super(requiredError);
        this.page = page;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        return page.dbTypeComboBox.getValue() != DbType.HSQL
                || Patterns.EMBEDDED_VALUE_PATTERN.matcher(value.trim()).matches();
    }
}
