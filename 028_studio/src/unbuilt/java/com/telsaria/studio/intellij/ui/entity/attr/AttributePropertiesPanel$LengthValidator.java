/*
 * Accepts a length given either as a positive whole number or as the name of a field of the entity
 * class, inherited fields included, whose initializer is a numeric literal.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.intellij.ui.validation.AbstractNotEmptyStringValidator;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;

import javax.swing.JComponent;

class AttributePropertiesPanel$LengthValidator extends AbstractNotEmptyStringValidator {
    final AttributePropertiesPanel panel;

    public AttributePropertiesPanel$LengthValidator(AttributePropertiesPanel attributePropertiesPanel, JComponent component) {
        super("This is not valid length", component);
        this.panel = attributePropertiesPanel;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        try {
            // Examples: 255 passes, 0 and -1 fail, and 2.5 is not a long, so it falls through to
            // the field lookup.
            long longValue = Long.parseLong(value);

            return longValue > 0l;
        } catch (NumberFormatException e) {
            // not a number: accept the name of an entity field initialized with a numeric literal
            PsiClass entityPsiClass = panel.entityParser.getEntityPsiClass(panel.entity);
            // Without an entity class, a non-numeric value cannot be resolved, so it fails.
            if (entityPsiClass == null) {
                return false;
            }

            // PSI is read inside ReadAction.compute, as the IntelliJ platform requires for PSI
            // access.
            return ReadAction.compute(() -> {
                PsiField field = entityPsiClass.findFieldByName(value, true);
                if (field != null) {
                    PsiExpression initializer = field.getInitializer();
                    // Only a direct literal counts: a field set from another constant or from an
                    // expression such as 10 * 2 is rejected, and so is a string literal.
                    if (initializer instanceof PsiLiteralExpression) {
                        return ((PsiLiteralExpression) initializer).getValue() instanceof Number;
                    }
                }
                return false;
            });
        }
    }
}
