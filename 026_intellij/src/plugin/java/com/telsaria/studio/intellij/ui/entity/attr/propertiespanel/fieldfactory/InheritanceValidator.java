/*
 * Fails when the entity inherits an attribute that has the entered name.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory;

import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.validation.AbstractNotEmptyStringValidator;

import javax.swing.JComponent;

public class InheritanceValidator extends AbstractNotEmptyStringValidator {
    private final EntityModel entity;

    public InheritanceValidator(String requireMessage, JComponent fieldToValidate, EntityModel entity) {
        super(requireMessage, fieldToValidate);
        this.entity = entity;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        boolean isInherit = entity.getInheritedAttribute(value) != null;
        if (isInherit) {
            // Replaces the constructor's message with a localized one that includes the name.
            // Nothing restores it, so later failures also use the replaced message.
            setErrorMessage(EntityResourceBundle.message("AttributePropertiesPanel.attributeExists", value));
        }
        return !isInherit;
    }
}
