/*
 * Reports decimal text greater than the DecimalMax bound.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.validators;

import com.intellij.psi.PsiAnnotation;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

public class DecimalMaxPropertyValidator extends BaseDecimalMinMaxPropertyValidator {

    private static final String DEFAULT_MESSAGE = "{javax.validation.constraints.DecimalMax.message}";

    protected DecimalMaxPropertyValidator(PsiAnnotation annotation) {
        super(annotation);
    }

    @NotNull
    @Override
    protected String getDefaultMessage() {
        return DEFAULT_MESSAGE;
    }

    @Override
    protected boolean isInvalidValue(@NotNull BigDecimal value, @NotNull BigDecimal refValue) {
        // Values equal to the bound pass, and compareTo ignores scale, so "10.0" against a bound
        // of "10" also passes.
        return value.compareTo(refValue) > 0;
    }
}
