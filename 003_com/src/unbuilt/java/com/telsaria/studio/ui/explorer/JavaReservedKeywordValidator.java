package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.backend.ast.source.EntitySourceStore;
import com.telsaria.studio.ui.common.validation.base.AbstractStringValidator2;

public class JavaReservedKeywordValidator extends AbstractStringValidator2 {

    public JavaReservedKeywordValidator() {
        super("Value is a reserved keyword in Java");
    }

    public JavaReservedKeywordValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // Null passes here. Only values that EntitySourceStore reports as Java keywords are
        // rejected.
        return value == null || !EntitySourceStore.isJavaKeyword(value);
    }
}
