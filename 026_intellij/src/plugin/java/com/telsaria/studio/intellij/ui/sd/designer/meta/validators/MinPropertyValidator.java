/*
 * Reports long values below the Min bound.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.validators;

import com.intellij.psi.PsiAnnotation;

import org.jetbrains.annotations.NotNull;

public class MinPropertyValidator extends BaseMinMaxPropertyValidator {

    private static final String DEFAULT_MESSAGE = "{javax.validation.constraints.Min.message}";

    protected MinPropertyValidator(PsiAnnotation annotation) {
        super(annotation);
    }

    @NotNull
    @Override
    protected String getDefaultMessage() {
        return DEFAULT_MESSAGE;
    }

    @Override
    protected boolean isInvalidValue(long value, long refValue) {
        // The bound is inclusive: with a Min of 1, text "1" passes and "0" returns the message.
        return value < refValue;
    }
}
