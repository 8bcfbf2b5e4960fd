/*
 * Accepts a length that is either a positive long or the name of a field, own or inherited, in the
 * entity's PSI class whose initializer is a numeric literal.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.intellij.ui.validation.AbstractNotEmptyStringValidator;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;

import javax.swing.JComponent;

public class LengthValidator extends AbstractNotEmptyStringValidator {
    private final EntitySearch entitySearch;
    private final Entity entity;

    public LengthValidator(JComponent component, EntitySearch entitySearch, Entity entity) {
        super("This is not valid length", component);
        this.entitySearch = entitySearch;
        this.entity = entity;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        try {
            // "255" passes and "0" or "-5" fail; text that does not parse, including a number too
            // large for a long, is tried as a field name.
            return Long.parseLong(value) > 0;
        } catch (NumberFormatException e) {
            final PsiClass pc = entitySearch.findEntityPsiClass(entity);
            if (pc == null) {
                return false;
            }
            // PSI lookups run inside a read action. A field initialized with "10 * 2" fails
            // because that is not a literal.
            return ReadAction.compute(() -> {
                final PsiField field = pc.findFieldByName(value, true);
                if (field != null) {
                    final PsiExpression initializer = field.getInitializer();
                    return (initializer instanceof PsiLiteralExpression) && (((PsiLiteralExpression) initializer).getValue() instanceof Number);
                }
                return false;
            });
        }
    }
}
