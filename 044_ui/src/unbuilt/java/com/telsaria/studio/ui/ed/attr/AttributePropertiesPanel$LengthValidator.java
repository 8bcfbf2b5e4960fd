package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;

class AttributePropertiesPanel$LengthValidator extends AbstractStringValidatorExt {
    final AttributePropertiesPanel panel;

    public AttributePropertiesPanel$LengthValidator(AttributePropertiesPanel panel) {
        super("This is not valid length");
        this.panel = panel;
    }

    /**
     * A plain number is valid only if positive. For example "255" passes, while "0" and "-5" fail.
     * Text that is not a long, or exceeds its range, falls through to the constant lookup.
     */
    @Override
    protected boolean isValidNotEmptyValue(String value) {
        try {
            long len = Long.parseLong(value);
            return len > 0;
        } catch (NumberFormatException e) { // value may refer to a numeric constant of the entity class
            // Otherwise the text is taken as a field name of the entity class, inherited fields
            // included. It is valid if that field's initializer is a numeric literal, with no
            // check that the number is positive. PSI access needs a read action.
            PsiClass psiEntityClass = panel.entityParser.getEntityPsiClass(panel.entity);
            if (psiEntityClass != null) {
                return ReadAction.compute(() -> {
                    PsiField field = psiEntityClass.findFieldByName(value, true);
                    if (field != null) {
                        PsiExpression initializer = field.getInitializer();
                        if (initializer instanceof PsiLiteralExpression) {
                            return ((PsiLiteralExpression) initializer).getValue() instanceof Number;
                        }
                    }
                    return false;
                });
            }
            // Without a PSI class for the entity, a non-numeric value is always invalid.
            return false;
        }
    }
}
