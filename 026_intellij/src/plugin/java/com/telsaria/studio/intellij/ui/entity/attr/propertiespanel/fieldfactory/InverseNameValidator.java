/*
 * Validates the inverse attribute name text: a value passes only when it is non-blank and differs
 * from the placeholder prompt string.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory;

import com.telsaria.studio.intellij.ui.validation.AbstractStringValidator;

import javax.swing.JComponent;

import org.apache.commons.lang.StringUtils;

class InverseNameValidator extends AbstractStringValidator {

    final AttributeFormFieldFactory factory;
    InverseNameValidator(AttributeFormFieldFactory factory, String id, JComponent component) {
        super(id, component);
        this.factory = factory;
    }

    @Override
    protected boolean isValidValue(String value) {
        // A whitespace-only value fails the isNotBlank check, while the placeholder is matched
        // exactly, so a differently spaced or cased copy passes.
        return StringUtils.isNotBlank(value) && !"create inverse attribute ...".equals(value);
    }
}
