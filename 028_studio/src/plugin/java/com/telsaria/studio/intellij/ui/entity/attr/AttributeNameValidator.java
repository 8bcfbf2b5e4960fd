/*
 * Accepts an attribute name only when it has non-whitespace text and is not the panel's
 * CREATE_ITEM entry; the caption and owner component go to the shared string validator.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;
import com.telsaria.studio.intellij.ui.validation.AbstractStringValidator;

import javax.swing.JComponent;

import org.apache.commons.lang.StringUtils;

class AttributeNameValidator extends AbstractStringValidator {

    AttributeNameValidator(String fieldCaption, JComponent owner) {
        super(fieldCaption, owner);
    }

    @Override
    protected boolean isValidValue(String value) {
        // StringUtils treats null, empty and whitespace-only as blank; CREATE_ITEM is matched
        // exactly, so a differently cased variant is not rejected here.
        return StringUtils.isNotBlank(value) &&
                !AttributePropertiesPanel.CREATE_ITEM.equals(value);
    }
}
