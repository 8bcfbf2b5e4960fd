/*
 * Rejects "id" as an attribute name in any letter case, such as "ID" or "Id". The factory adds
 * this check only for embeddable entities.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory;

import com.telsaria.studio.intellij.ui.validation.AbstractStringValidator;

import javax.swing.JComponent;

public class IdAttributeEmbeddedEntityValidator extends AbstractStringValidator {
    private static final String ID_ATTR_NAME = "id";

    public IdAttributeEmbeddedEntityValidator(String requireMessage, JComponent fieldToValidate) {
        super(requireMessage, fieldToValidate);
    }

    @Override
    protected boolean isValidValue(String value) {
        // A null value is not equal to "id" and so passes this check.
        return !ID_ATTR_NAME.equalsIgnoreCase(value);
    }
}
