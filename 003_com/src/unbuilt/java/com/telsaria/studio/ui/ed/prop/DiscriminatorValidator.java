/*
 * String validator for a discriminator value, with a rule that depends on the discriminator type
 * the panel resolves for the item. Each branch sets its own error message before checking, so a
 * failure reports the matching reason.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.common.model.Entity.DiscriminatorType;
import com.telsaria.studio.common.model.ModelConstants;
import com.vaadin.data.Item;
import com.vaadin.data.validator.AbstractStringValidator;

import org.apache.commons.lang.StringUtils;

class DiscriminatorValidator extends AbstractStringValidator {
    private Item item;

    final EntityPropertiesPanel window;

    public DiscriminatorValidator(EntityPropertiesPanel panel, Item item) {
        super("Not valid discriminator value");
        this.window = panel;
        this.item = item;
    }

    protected boolean isValidDiscriminator(String value) {
        DiscriminatorType discriminatorType = window.resolveDiscriminatorType(item);
        // With no resolved type, any value passes.
        if (discriminatorType == null) {
            return true;
        }
        if (discriminatorType == DiscriminatorType.INTEGER) {
            setErrorMessage(window.messages.getMessage("EntityPropertiesPanel.discriminator.integerValueError"));
            try {
                // "12" and "-3" pass; "1a" and "" throw and fail.
                Integer.valueOf(value);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        } else if (discriminatorType == DiscriminatorType.CHAR) {
            setErrorMessage(window.messages.getMessage("EntityPropertiesPanel.discriminator.charLengthError"));
            // Exactly one character is required, so "AB" fails.
            return value.length() == 1;
        } else {
            // A blank value is measured as the item's "name" property instead, and a null name
            // passes.
            if (StringUtils.isBlank(value)) {
                value = (String) item.getItemProperty("name").getValue();
            }
            // The STRING type uses its own length limit, and every other type uses the default
            // limit.
            int length = discriminatorType == DiscriminatorType.STRING
                    ? ModelConstants.STRING_DISCRIMINATOR_LENGTH
                    : ModelConstants.DEFAULT_DISCRIMINATOR_LENGTH;
            setErrorMessage(window.messages.getMessage("EntityPropertiesPanel.discriminator.stringLengthError", length));
            return value == null || value.length() <= length;
        }
    }

    @Override
    protected boolean isValidValue(String value) {
        return isValidDiscriminator(value);
    }
}
