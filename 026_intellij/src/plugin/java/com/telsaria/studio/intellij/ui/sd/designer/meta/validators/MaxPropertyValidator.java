/*
 * Reports long values above the Max bound.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.validators;

import com.intellij.psi.PsiAnnotation;

import org.jetbrains.annotations.NotNull;

public class MaxPropertyValidator extends BaseMinMaxPropertyValidator {

    private static final String DEFAULT_MESSAGE = "{javax.validation.constraints.Max.message}";

    protected MaxPropertyValidator(PsiAnnotation annotation) {
        super(annotation);
    }

    @NotNull
    @Override
    protected String getDefaultMessage() {
        return DEFAULT_MESSAGE;
    }

    @Override
    protected boolean isInvalidValue(long value, long refValue) {
        // The bound is inclusive: with a Max of 10, text "10" passes and "11" returns the message.
        return value > refValue;
    }
}
