/*
 * String validator whose only check is a case-insensitive comparison with one fixed reserved name;
 * its message and component go straight to the base class.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.intellij.ui.validation.AbstractStringValidator;
import com.intellij.openapi.util.text.StringUtil;

import javax.swing.JComponent;

/**
 * Rejects the attribute name "id", ignoring case.
 */
class AttributePropertiesPanel$IdAttributeEmbeddedEntityValidator extends AbstractStringValidator {
    private static final String ID_ATTR_NAME = "id";

    public AttributePropertiesPanel$IdAttributeEmbeddedEntityValidator(String notValidNotEmptyValueMessage, JComponent component) {
        super(notValidNotEmptyValueMessage, component);
    }

    /**
     * Overrides isValidValue rather than a not-empty hook; an empty string does not equal the
     * reserved name, so it passes.
     */
    @Override
    protected boolean isValidValue(String value) {
        return !StringUtil.equalsIgnoreCase(ID_ATTR_NAME, value);
    }
}
