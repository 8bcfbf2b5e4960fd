/*
 * Validates one field of a pair of integer fields. It passes when its constraint is disabled or
 * when at least one field of the pair holds a value.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Constraint;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.validation.AbstractValueModelValidator;

import javax.swing.JComponent;

class CrossFieldValidator extends AbstractValueModelValidator<Integer> {

    private Constraint item;
    private FormValueModel otherValueModel;

    /**
     * The other field's model is read at validation time, so edits made there are seen without
     * rebinding.
     */
    public CrossFieldValidator(Constraint item, String fieldName, String otherFieldName, FormValueModel otherValueModel, JComponent component) {
        super(String.format("Either %s or %s field should be not null", fieldName, otherFieldName), component);

        this.item = item;
        this.otherValueModel = otherValueModel;
    }

    @Override
    protected boolean isValidValue(Integer integerFieldValue) {
        Object otherValue = otherValueModel.getValue();
        // Example: an empty min with max 10 is valid. When both are empty and the constraint is
        // enabled, validation fails with the message built in the constructor.
        return !item.isEnabled() || (integerFieldValue != null || otherValue != null);
    }

    @Override
    public Class<Integer> getType() {
        return Integer.class;
    }
}
