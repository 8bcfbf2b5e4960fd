package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.PropertyAction;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class AttributePropertiesPanel$CreateFieldAction implements PropertyAction {
        final AttributePropertiesPanel panel;

        AttributePropertiesPanel$CreateFieldAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void fire(Property property) {
            Field readOnlyField = panel.props.getField("readOnly");
            if (readOnlyField == null)
                return;
            // Anything other than Boolean.TRUE, including null, counts as not created.
            boolean create = Boolean.TRUE.equals(property.getValue());
            readOnlyField.setEnabled(create);
            // When the attribute is not created, readOnly is disabled and forced to true.
            if (!create) {
                readOnlyField.setValue(true);
            }
        }
    }
