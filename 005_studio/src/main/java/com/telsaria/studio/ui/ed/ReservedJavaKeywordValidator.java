/*
 * Rejects a value that JavaParser reports as a reserved Java keyword. The error message is either
 * a fixed English text or one supplied by the caller.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

public class ReservedJavaKeywordValidator extends AbstractStringValidatorExt {

    public ReservedJavaKeywordValidator() {
        super("Value is a reserved keyword in Java");
    }

    public ReservedJavaKeywordValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // A null value counts as valid, so the keyword check never receives null.
        return value == null || !JavaParser.isReservedKeyword(value);
    }
}
