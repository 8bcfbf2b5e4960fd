/*
 * Validates the length property: the base class handles empty input, and this class decides
 * whether non-empty text is acceptable. A positive integer is valid. Any other text is treated as
 * a field name and is accepted only if the entity class or one of its superclasses declares a
 * field with that name whose initializer is a numeric literal.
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

        public AttributePropertiesPanel$LengthValidator(AttributePropertiesPanel panel, JComponent component) {
            super("This is not valid length", component);
            this.panel = panel;
        }

        @Override
        protected boolean isValidNotEmptyValue(String value) {
            try {
                // "255" passes, while "0" and "-5" parse but fail the i > 0 check; text such as
                // "LEN" throws and falls into the catch branch.
                long i = Long.parseLong(value);
                return i > 0;
            } catch (NumberFormatException e) { // it is not integer number

                // If the entity's PSI class cannot be found, the text is rejected.
                PsiClass pc = panel.entitySearch.findEntityPsiClass(panel.entity);
                if (pc == null)
                    return false;

                // The PSI lookup runs inside ReadAction.compute, which holds the read lock and
                // returns the lambda's boolean.
                return ReadAction.compute(() -> {

                    // The true argument also searches superclasses, so an inherited constant is
                    // accepted.
                    PsiField psiLengthField = pc.findFieldByName(value, true);
                    if (psiLengthField != null) {
                        PsiExpression initializer = psiLengthField.getInitializer();
                        PsiLiteralExpression objDoc;
                        if (initializer instanceof PsiLiteralExpression) {
                            objDoc = (PsiLiteralExpression) initializer;
                            // Only a literal initializer whose value is a Number counts; e.g. =
                            // 100 passes, while a reference to another constant or a string
                            // literal does not.
                            if (objDoc.getValue() instanceof Number) {
                                return true;
                            }
                        }
                    }

                    return false;
                });
            }
        }
    }
