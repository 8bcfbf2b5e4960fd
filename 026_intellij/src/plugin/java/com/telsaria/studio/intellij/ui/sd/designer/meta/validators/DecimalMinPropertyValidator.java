/*
 * Reports decimal text smaller than the DecimalMin bound.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.validators;

import com.intellij.psi.PsiAnnotation;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

public class DecimalMinPropertyValidator extends BaseDecimalMinMaxPropertyValidator {

    private static final String DEFAULT_MESSAGE = "{javax.validation.constraints.DecimalMin.message}";

    protected DecimalMinPropertyValidator(PsiAnnotation annotation) {
        super(annotation);
    }

    @NotNull
    @Override
    protected String getDefaultMessage() {
        return DEFAULT_MESSAGE;
    }

    @Override
    protected boolean isInvalidValue(@NotNull BigDecimal value, @NotNull BigDecimal refValue) {
        // Values equal to the bound pass, and compareTo ignores scale, so "5.00" against a bound
        // of "5" also passes.
        return value.compareTo(refValue) < 0;
    }
}
