/*
 * Rejects null and empty-string values while its constraint is enabled; a disabled constraint
 * accepts any value.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Constraint;
import com.telsaria.studio.intellij.ui.validation.AbstractValueModelValidator;

import javax.swing.JComponent;

class RequiredValidator extends AbstractValueModelValidator {

    private Constraint item;

    public RequiredValidator(String fieldName, Constraint item, JComponent component) {
        super(String.format("Field %s is required", fieldName), component);
        this.item = item;
    }

    @Override
    protected boolean isValidValue(Object fieldValue) {
        // potentialString is 0 only for a value that is neither null nor equal to "", so a blank
        // string such as " " counts as present.
        int potentialString = (fieldValue != null && !"".equals(fieldValue)) ? 0 : 1;

        return !item.isEnabled() || (potentialString == 0);
    }

    @Override
    public Class getType() {
        return Object.class;
    }
}
