/*
 * Validator for one of two linked fields on a constraint bean. It passes when the bean's enabled
 * property is not true, or when this field's value or the other field's stored value is non-null,
 * so an enabled constraint needs at least one field of the pair filled.
 */
package com.telsaria.studio.ui.ed.attr;

import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.AbstractValidator;

class FieldPairValidator extends AbstractValidator<String> {

    final BeanValidationLayout owner;
    BeanItem item;
    String fieldName;
    String otherFieldName;

    public FieldPairValidator(BeanValidationLayout layout, BeanItem item, String fieldName, String otherFieldName) {
        super(String.format("Either %s or %s field should be not null", fieldName, otherFieldName));
        owner = layout;
        this.item = item;
        this.fieldName = fieldName;
        this.otherFieldName = otherFieldName;
    }

    protected boolean validatePair(String value) {
        boolean enabled = Boolean.TRUE.equals(item.getItemProperty("enabled").getValue());
        Object otherValue = item.getItemProperty(otherFieldName).getValue();
        Object actualValue = item.getItemProperty(fieldName).getValue();
        // A null value is written to the bean at once, so the partner field's validator, which
        // reads the bean rather than its own field, sees this field as cleared.
        if (value == null && actualValue != null) {
            item.getItemProperty(fieldName).setValue(null);
        }
        return !enabled || value != null || otherValue != null;
    }

    @Override
    public Class getType() {
        return String.class;
    }

    @Override
    protected boolean isValidValue(String value) {
        return validatePair(value);
    }
}
