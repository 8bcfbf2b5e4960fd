/*
 * Supplies the positive-only default message key and its rejection rule to
 * BaseZeroComparisonPropertyValidator.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.validators;

import com.intellij.psi.PsiAnnotation;

import org.jetbrains.annotations.NotNull;

public class PositivePropertyValidator extends BaseZeroComparisonPropertyValidator {

    private static final String DEFAULT_MESSAGE = "{javax.validation.constraints.Positive.message}";

    protected PositivePropertyValidator(PsiAnnotation constraint) {
        super(constraint);
    }
    @NotNull
    @Override
    protected String getDefaultMessage() {
        return DEFAULT_MESSAGE;
    }

    @Override
    protected boolean isInvalidValue(double propertyNumberValue) {
        // Zero counts as invalid here, unlike the positive-or-zero rule: 0 and -2 are rejected,
        // 0.1 passes.
        return propertyNumberValue <= 0;
    }

}
