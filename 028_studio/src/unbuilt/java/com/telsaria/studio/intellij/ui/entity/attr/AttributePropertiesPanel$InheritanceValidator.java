/*
 * Rejects a non-empty attribute name that matches an attribute the entity inherits, and replaces
 * the error message with one that names the clashing value.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.validation.AbstractNotEmptyStringValidator;

import javax.swing.JComponent;

class AttributePropertiesPanel$InheritanceValidator extends AbstractNotEmptyStringValidator {
    final AttributePropertiesPanel panel;

    public AttributePropertiesPanel$InheritanceValidator(AttributePropertiesPanel attributePropertiesPanel,
                                                         String notValidNotEmptyValueMessage, JComponent component) {
        super(notValidNotEmptyValueMessage, component);
        this.panel = attributePropertiesPanel;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // A non-null lookup result means the name is already inherited, so the validity result is
        // the negation of this flag.
        boolean result = panel.entity.getInheritedAttribute(value) != null;

        if(result) {
            // setErrorMessage runs only on failure, just before false is returned, so the text
            // shown names the value that failed; passing values leave the message unchanged.
            setErrorMessage(EntityResourceBundle.message("AttributePropertiesPanel.attributeExists", value));
        }

        return !result;
    }
}
