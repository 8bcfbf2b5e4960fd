/*
 * Applies the Hibernate Length check through the base length logic and supplies only the default
 * key that decides whether the message is localized.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.validators;

import com.intellij.psi.PsiAnnotation;

import org.jetbrains.annotations.NotNull;

public class LengthPropertyValidator extends BaseLengthPropertyValidator {

    private static final String DEFAULT_MESSAGE = "{org.hibernate.validator.constraints.Length.message}";

    protected LengthPropertyValidator(PsiAnnotation annotation) {
        super(annotation);
    }

    @NotNull
    @Override
    protected String getDefaultMessage() {
        return DEFAULT_MESSAGE;
    }
}
