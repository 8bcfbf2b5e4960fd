/*
 * Reports numbers that are zero or positive for Negative.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.validators;

import com.intellij.psi.PsiAnnotation;

import org.jetbrains.annotations.NotNull;

public class NegativePropertyValidator extends BaseZeroComparisonPropertyValidator {

    private static final String DEFAULT_MESSAGE = "{javax.validation.constraints.Negative.message}";

    protected NegativePropertyValidator(PsiAnnotation annotation) {
        super(annotation);
    }

    @NotNull
    @Override
    protected String getDefaultMessage() {
        return DEFAULT_MESSAGE;
    }

    @Override
    protected boolean isInvalidValue(double value) {
        // Zero fails because of >=, and -0.0 >= 0 is true in Java, so "-0" also returns the
        // message.
        return value >= 0;
    }
}
