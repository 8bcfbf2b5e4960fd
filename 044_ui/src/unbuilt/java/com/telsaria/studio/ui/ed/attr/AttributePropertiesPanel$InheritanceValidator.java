package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

/**
 * Rejects an attribute name that an inherited attribute already uses.
 */
@SuppressWarnings("serial")
    class AttributePropertiesPanel$InheritanceValidator extends AbstractStringValidatorExt {

        final AttributePropertiesPanel panel;

        public AttributePropertiesPanel$InheritanceValidator(AttributePropertiesPanel panel, String errorMessage) {
            super(errorMessage);
            this.panel = panel;
        }

        @Override
        protected boolean isValidNotEmptyValue(String value) {
            boolean result = panel.entity.getInheritedAttribute(value) != null;
            // The fixed message is replaced by a localized one that names the conflicting value.
            if (result) {
                setErrorMessage(EntityResourceBundle.message(
                        "AttributePropertiesPanel.attributeExists", value));
            }
            return !result;
        }
    }
