/*
 * Rejects a non-empty value when DbManager reports it as a reserved keyword for the held project,
 * showing a fixed English error message.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

public class ReservedDbmsKeywordValidator extends AbstractStringValidatorExt {

    private Project project;

    public ReservedDbmsKeywordValidator(Project project) {
        super("Value is a reserved keyword in DBMS");
        this.project = project;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        return !DbManager.isReservedKeyword(value, project);
    }
}
