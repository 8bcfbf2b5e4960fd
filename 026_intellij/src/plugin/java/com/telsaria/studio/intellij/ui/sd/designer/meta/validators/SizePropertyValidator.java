/*
 * Supplies the size-constraint default message key to BaseLengthPropertyValidator and inherits
 * everything else from it.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.validators;

import com.intellij.psi.PsiAnnotation;

import org.jetbrains.annotations.NotNull;

public class SizePropertyValidator extends BaseLengthPropertyValidator {

    private static final String DEFAULT_MESSAGE = "{javax.validation.constraints.Size.message}";

    protected SizePropertyValidator(PsiAnnotation constraint) {
        super(constraint);
    }

    @NotNull
    @Override
    protected String getDefaultMessage() {
        return DEFAULT_MESSAGE;
    }
}
