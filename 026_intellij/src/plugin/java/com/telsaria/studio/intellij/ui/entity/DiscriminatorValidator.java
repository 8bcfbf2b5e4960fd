/*
 * Validates the discriminator text field against the discriminator type that the panel resolves
 * from the form model. Each branch sets its own error message before it checks, so the message
 * shown always matches the type being tested. The STRING branch also finds its length limit
 * through the entity's parent chain.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.common.model.Entity.DiscriminatorType;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.validation.AbstractStringValidator;

import javax.swing.JComponent;

import org.apache.commons.lang.StringUtils;

class DiscriminatorValidator extends AbstractStringValidator {

    private FormPresentationModel<EntityBean> item;
    final EntityPropertiesPanel panel;

    public DiscriminatorValidator(EntityPropertiesPanel panel, JComponent field, FormPresentationModel item) {
        super("Not valid discriminator value", field);
        this.panel = panel;
        this.item = item;
    }

    @Override
    protected boolean isValidValue(String value) {
        DiscriminatorType type = panel.discriminatorTypeEx(item);
        // INTEGER accepts any text Integer.valueOf can parse, such as "42" or "-7". "4x", "" and
        // null throw NumberFormatException and fail.
        if (type == DiscriminatorType.INTEGER) {
            setErrorMessage(EntityResourceBundle.message("EntityPropertiesPanel.discriminator.integerValueError"));
            try {
                Integer.valueOf(value);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        } else if (type == DiscriminatorType.CHAR) {
            setErrorMessage(EntityResourceBundle.message("EntityPropertiesPanel.discriminator.charLengthError"));
            // CHAR accepts null or exactly one character. Both "" and "ab" fail.
            return value == null || value.length() == 1;
        } else {    //type is STRING
            // A blank value is checked as the form's "name" value instead. For example, name
            // "Order" (5 characters) passes a limit of 10.
            if (StringUtils.isBlank(value)) {
                value = (String) item.getValue("name");
            }
            int stringLength = Integer.parseInt(getDiscriminatorLength());
            setErrorMessage(
                    EntityResourceBundle.message("EntityPropertiesPanel.discriminator.stringLengthError", stringLength));
            return value == null || value.length() <= stringLength;
        }
    }

    /**
     * Walks from the edited entity up through its parents while the length is "31". It returns the
     * first other length found, or "31" when the chain runs out.
     */
    private String getDiscriminatorLength() {
        Entity entity = panel.entity;
        String length = entity.getDiscriminatorLength();
        while (entity != null && "31".equals(length)) {
            entity = entity.getParent();
            length = entity == null ? "31" : entity.getDiscriminatorLength();
        }
        return length;
    }
}
