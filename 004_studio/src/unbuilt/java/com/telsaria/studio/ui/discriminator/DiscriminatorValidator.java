/*
 * Checks a non-empty discriminator value against the type the panel reports for the item. INTEGER
 * needs text that Integer.valueOf parses, CHAR exactly one character and STRING at most 31
 * characters, and any other type, null included, passes. The error message is set before each
 * check, so a failure reports the rule that applied.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.common.model.DiscriminatorType;
import com.telsaria.studio.ui.common.validation.text.AbstractNotEmptyValidator;
import com.vaadin.data.Item;

class DiscriminatorValidator extends AbstractNotEmptyValidator {

    private Item item;
    final EntityPropertiesPanel panel;

    public DiscriminatorValidator(EntityPropertiesPanel panel, Item item) {
        super("Not valid discriminator value");
        this.panel = panel;
        this.item = item;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        DiscriminatorType discriminatorType = panel.getDiscriminatorType(item);

        if (discriminatorType == DiscriminatorType.INTEGER) {
            setErrorMessage("Not valid discriminator value");
            try {
                // Example: "12" and "-3" parse and pass, while "1.5" or "abc" throw
                // NumberFormatException and fail.
                Integer.valueOf(value);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        } else if (discriminatorType == DiscriminatorType.CHAR) {
            setErrorMessage(panel.messages.getMessage("EntityPropertiesPanel.discriminator.charLengthError"));
            return value.length() == 1;
        } else if (discriminatorType == DiscriminatorType.STRING) {
            setErrorMessage(panel.messages.getMessage("EntityPropertiesPanel.discriminator.stringLengthError"));
            return value.length() <= 31;
        }

        return true;
    }
}
