/*
 * Validator that rejects a string when DbManager reports it as a reserved keyword for the given
 * project's database, using a fixed error message.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

public class DbReservedKeywordValidator extends AbstractStringValidatorExt {
    private Project model;

    public DbReservedKeywordValidator(Project model) {
        super("Value is a reserved keyword in DBMS");
        this.model = model;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        return !DbManager.isReservedKeyword(value, model);
    }
}
