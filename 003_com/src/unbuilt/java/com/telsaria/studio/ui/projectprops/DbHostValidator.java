/*
 * Validates the host field. For any type other than HSQL, every non-empty value passes; for HSQL,
 * the trimmed value must match the HSQL host pattern.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

class DbHostValidator extends AbstractStringValidatorExt {
    final DbComponents dbComponents;

    public DbHostValidator(DbComponents dbComponents, String message) {
        super(message);
        this.dbComponents = dbComponents;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        return dbComponents.dbTypeCombo.getValue() != DbType.HSQL ||
                StudioRegex.HSQL_DB_HOST.matcher(value.trim()).matches();
    }
}
