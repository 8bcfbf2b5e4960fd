package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

public class JavaReservedKeywordValidator extends AbstractStringValidatorExt {

    public JavaReservedKeywordValidator() {
        super("Value is a reserved keyword in Java");
    }

    public JavaReservedKeywordValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // Null passes here. Only values that JavaParser reports as Java keywords are
        // rejected.
        return value == null || !JavaParser.isReservedKeyword(value);
    }
}
