/*
 * Supplies the positive-or-zero default message key and its rejection rule to
 * BaseZeroComparisonPropertyValidator.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.validators;

import com.intellij.psi.PsiAnnotation;

import org.jetbrains.annotations.NotNull;

public class PositiveOrZeroPropertyValidator extends BaseZeroComparisonPropertyValidator {
    private static final String DEFAULT_MESSAGE = "{javax.validation.constraints.PositiveOrZero.message}";

    protected PositiveOrZeroPropertyValidator(PsiAnnotation constraint) {
        super(constraint);
    }

    @NotNull
    @Override
    protected String getDefaultMessage() {
        return DEFAULT_MESSAGE;
    }

    @Override
    protected boolean isInvalidValue(double propertyNumberValue) {
        // Only negatives are invalid: -0.5 is rejected, while 0 and 3 pass.
        return propertyNumberValue < 0;
    }
}
