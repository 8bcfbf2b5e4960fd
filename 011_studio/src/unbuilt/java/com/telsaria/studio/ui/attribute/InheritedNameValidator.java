/*
 * Rejects an attribute name that an inherited attribute of the panel's entity already uses. The
 * error message names the clashing attribute.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.ui.common.validation.base.ValidatedTextField;

class InheritedNameValidator extends ValidatedTextField {
    final AttributePropertiesPanel panel;

    public InheritedNameValidator(AttributePropertiesPanel panel, String s) {
        super(s);
        this.panel = panel;
    }

    /**
     * Empty values are not passed here; the base field class handles them. A non-null result from
     * findInheritedAttribute means a clash.
     */
    @Override
    protected boolean isValidNotEmptyValue(String s) {
        boolean result = panel.entity.findInheritedAttribute(s) != null;
        if (result) {
            // The message template gets the rejected name, so "name" would fill the first
            // placeholder in "AttributePropertiesPanel.attributeExists".
            setErrorMessage(String.format(panel.messages.getMessage("AttributePropertiesPanel.attributeExists"), s));
        }
        return !result;
    }
}
