/*
 * Reports numbers greater than zero for NegativeOrZero.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.validators;

import com.intellij.psi.PsiAnnotation;

import org.jetbrains.annotations.NotNull;

public class NegativeOrZeroPropertyValidator extends BaseZeroComparisonPropertyValidator {

    private static final String DEFAULT_MESSAGE = "{javax.validation.constraints.NegativeOrZero.message}";

    protected NegativeOrZeroPropertyValidator(PsiAnnotation annotation) {
        super(annotation);
    }

    @NotNull
    @Override
    protected String getDefaultMessage() {
        return DEFAULT_MESSAGE;
    }

    @Override
    protected boolean isInvalidValue(double value) {
        // Zero passes and 0.1 fails; "-0" parses to -0.0, and -0.0 > 0 is false, so it passes as
        // well.
        return value > 0;
    }
}
