package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.vaadin.data.Validator;
import com.vaadin.data.Validator$InvalidValueException;

class AttributePropertiesPanel$FormFieldFactory$2 implements Validator {
        final AttributePropertiesPanel$FormFieldFactory factory;

        AttributePropertiesPanel$FormFieldFactory$2(AttributePropertiesPanel$FormFieldFactory factory) {
            this.factory = factory;
        }

        @Override
        public void validate(Object value) {
            try {
                Integer scale = (Integer) factory.panel.attributeItem.getItemProperty("scale").getValue();
                Integer precision = (Integer) value;
                // -1 means precision is unset, so no comparison with scale is made.
                if (precision == -1) return;
                if (precision < scale) {
                    throw new Validator$InvalidValueException(EntityResourceBundle.message("AttributePropertiesPanel.errorPrecisionBiggerScale"));
                }
            } catch (Exception e) {
                throw new Validator$InvalidValueException(e.getMessage());
            }
        }
    }
