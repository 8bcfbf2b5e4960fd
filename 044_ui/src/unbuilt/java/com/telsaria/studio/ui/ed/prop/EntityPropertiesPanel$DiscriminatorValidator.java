package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.model.Entity.DiscriminatorType;
import com.telsaria.studio.backend.model.annotation.AnnotationDefaults;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.vaadin.data.Item;
import com.vaadin.data.validator.AbstractStringValidator;

import org.apache.commons.lang.StringUtils;

/**
 * Checks a discriminator value against the type worked out for the item. A null type accepts any
 * value.
 */
class EntityPropertiesPanel$DiscriminatorValidator extends AbstractStringValidator {
    private Item item;
    final EntityPropertiesPanel owner;

    public EntityPropertiesPanel$DiscriminatorValidator(EntityPropertiesPanel owner, Item item) {
        super("Not valid discriminator value");
        this.owner = owner;
        this.item = item;
    }

    protected boolean isValidValue(String value) {
        DiscriminatorType type = this.owner.discriminatorTypeEx(this.item);
        if (type == null) {
            return true;
        } else {
            // The message is set before the check, so a failure reports the type's own error. The
            // value must parse as an int, so "2147483648" fails.
            if (type == DiscriminatorType.INTEGER) {
                this.setErrorMessage(EntityResourceBundle.message("EntityPropertiesPanel.discriminator.integerValueError", new Object[0]));

                try {
                    Integer.valueOf(value);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            } else if (type == DiscriminatorType.CHAR) {
                // Exactly one character, so an empty string fails.
                this.setErrorMessage(EntityResourceBundle.message("EntityPropertiesPanel.discriminator.charLengthError", new Object[0]));
                return value.length() == 1;
            } else {
                // a blank value falls back to the entity name
                if (StringUtils.isBlank(value)) {
                    value = (String)this.item.getItemProperty("name").getValue();
                }

                // STRING uses the annotated column length. Other types use the length for no
                // annotation.
                int columnLength = type == DiscriminatorType.STRING ? AnnotationDefaults.DISCIMINATOR_COLUMN_LENGTH : AnnotationDefaults.DISCIMINATOR_NO_ANNOTATION_COLUMN_LENGTH;
                this.setErrorMessage(EntityResourceBundle.message("EntityPropertiesPanel.discriminator.stringLengthError", new Object[]{columnLength}));
                // A null value, blank with no name, passes.
                return value == null || value.length() <= columnLength;
            }
        }
    }
}
