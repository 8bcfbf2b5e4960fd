/*
 * Validates one field of a two-field Integer pair against a shared BeanItem. The pair passes when
 * the item's "enabled" property is not TRUE, or when either field holds a value. With min empty
 * and max 5 it passes. With both empty and the constraint enabled it fails with "Either min or max
 * field should be not null".
 */
package com.telsaria.studio.ui.ed.attr;

import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.AbstractValidator;

class EitherFieldValidator extends AbstractValidator<Integer> {
    BeanItem item;
    String firstField;
    String secondField;
    final BeanValidationLayout layout;

    public EitherFieldValidator(final BeanValidationLayout layout, final BeanItem item, final String firstField, final String secondField) {
        super(String.format("Either %s or %s field should be not null", firstField, secondField));
        this.layout = layout;
        this.item = item;
        this.firstField = firstField;
        this.secondField = secondField;
    }

    /**
     * val is the value of this field, and firstField is this field's own property. When val is
     * null, the bean property is also set to null, so a cleared field never leaves a stale number
     * in the item. secondValue is read before that write.
     */
    protected boolean validatePair(final Integer val) {
        final boolean isValueEnabled = Boolean.TRUE.equals(this.item.getItemProperty("enabled").getValue());
        final Object secondValue = this.item.getItemProperty(this.secondField).getValue();
        final Object firstValue = this.item.getItemProperty(this.firstField).getValue();
        if (val == null && firstValue != null) {
            this.item.getItemProperty(this.firstField).setValue(null);
        }
        return !isValueEnabled || val != null || secondValue != null;
    }

    public Class getType() {
        return Integer.class;
    }

    protected boolean isValidValue(final Integer value) {
        return this.validatePair(value);
    }
}
