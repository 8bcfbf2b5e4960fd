/*
 * A text field validator that accepts a non-empty value only when DbChecker does not report it as
 * a reserved keyword for this project's database.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.backend.data.db.DbChecker;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.common.components.validation.ValidatedTextField;

/**
 * Reserved keywords in different DBMS are set in {@link DbChecker#isReservedKeyword(String, Project)}
 */
public class ReservedKeywordValidator extends ValidatedTextField {
    private Project metadata;

    public ReservedKeywordValidator(Project metadata) {
        super("Value is a reserved keyword in DBMS");
        this.metadata = metadata;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // The project is passed to DbChecker along with the value.
        return !DbChecker.isReservedKeyword(value, metadata);
    }
}
