package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.vaadin.data.Validator;
import com.vaadin.data.Validator$InvalidValueException;

class AttributePropertiesPanel$FormFieldFactory$3 implements Validator {
        final AttributePropertiesPanel$FormFieldFactory factory;

        AttributePropertiesPanel$FormFieldFactory$3(AttributePropertiesPanel$FormFieldFactory factory) {
            this.factory = factory;
        }

        @Override
        public void validate(Object value) {
            try {
                int scale = (int) value;
                // -1 means scale is unset. Any other negative value is rejected.
                if (scale == -1) return;
                if (scale < 0) {
                    throw new Validator$InvalidValueException(EntityResourceBundle.message("AttributePropertiesPanel.errorScaleZero"));
                }
                // A null precision fails to unbox here, and that failure is caught below.
                int precision = (int) factory.panel.attributeItem.getItemProperty("precision").getValue();
                if (scale > precision) {
                    throw new Validator$InvalidValueException(EntityResourceBundle.message("AttributePropertiesPanel.errorPrecisionBiggerScale"));
                }
            } catch (Exception e) {
                // Every exception in this block, including the two above, is replaced by this
                // single fixed message.
                throw new Validator$InvalidValueException("Scale must be less or equal to precision");
            }
        }
    }
