/*
 * Checks one side of a min/max pair against the current value of the other side, reporting a fixed
 * message on the field when max is below min.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Constraint;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.validation.AbstractValueModelValidator;

import javax.swing.JComponent;

class MinMaxValidator extends AbstractValueModelValidator<Integer> {

    private final Constraint item;
    private final FormValueModel otherValueModel;
    private final String propertyId;

    public MinMaxValidator(Constraint item,
                           String propertyId,
                           FormValueModel otherValueModel,
                           JComponent component) {
        super("The max value must be greater than or equal to the min value", component);

        this.item = item;
        this.otherValueModel = otherValueModel;
        this.propertyId = propertyId;
    }

    @Override
    protected boolean isValidValue(Integer value) {
        Integer min, max;

        // Any property id other than "min" is treated as the max side.
        if ("min".equals(propertyId)) {
            min = value;
            max = (Integer) otherValueModel.getValue();
        } else {
            max = value;
            min = (Integer) otherValueModel.getValue();
        }

        // A disabled constraint, or either side empty, always passes. For min 5 and max 3 the
        // check fails; for min 3 and max 3 it passes.
        return !item.isEnabled() || min == null || max == null || max >= min;
    }

    @Override
    public Class<Integer> getType() {
        return Integer.class;
    }
}
