/*
 * Text validator that rejects a value when DbmsHelper reports it as a reserved keyword for the
 * project, using a fixed error message.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.backend.domain.db.DbmsHelper;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.common.validation.text.TextValidator;

public class ReservedKeywordValidator extends TextValidator {

    private Project metaModel;

    public ReservedKeywordValidator(Project metaModel) {
        super("Value is a reserved keyword in DBMS");
        this.metaModel = metaModel;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        return !DbmsHelper.isReservedKeyword(value, metaModel);
    }
}
