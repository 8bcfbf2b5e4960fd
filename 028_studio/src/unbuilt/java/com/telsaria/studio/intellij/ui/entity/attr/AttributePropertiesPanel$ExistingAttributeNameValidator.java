/*
 * Rejects an attribute name that another attribute of the edited entity already uses, comparing
 * names case-sensitively with String.equals.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.intellij.ui.validation.AbstractNotEmptyStringValidator;

import javax.swing.JComponent;

class AttributePropertiesPanel$ExistingAttributeNameValidator extends AbstractNotEmptyStringValidator {
    final AttributePropertiesPanel panel;

    public AttributePropertiesPanel$ExistingAttributeNameValidator(AttributePropertiesPanel attributePropertiesPanel,
                                                                   String notValidNotEmptyValueMessage,
                                                                   JComponent component) {
        super(notValidNotEmptyValueMessage, component);
        this.panel = attributePropertiesPanel;
    }

    /**
     * The base class calls this hook only for non-empty values. The edited attribute is skipped by
     * identity, so keeping its current name stays valid. The first clash returns false.
     */
    @Override
    protected boolean isValidNotEmptyValue(String value) {
        for (EntityAttribute attribute : panel.entity.getAttributes()) {
            if (attribute != panel.attributeItem.getItem() && attribute.getName().equals(value)) {
                return false;
            }
        }
        return true;
    }
}
