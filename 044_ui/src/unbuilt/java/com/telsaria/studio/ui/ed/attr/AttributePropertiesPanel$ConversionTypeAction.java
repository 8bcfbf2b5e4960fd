package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.Datatypes$BasicDatatype;
import com.telsaria.studio.ui.common.PropertyAction;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

/**
 * Shows conversionType only while the attribute's type is the basic String datatype, and clears it
 * otherwise.
 */
class AttributePropertiesPanel$ConversionTypeAction implements PropertyAction {
        final AttributePropertiesPanel panel;

        AttributePropertiesPanel$ConversionTypeAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void fire(Property property) {
            Field conversionTypeField = panel.props.getField("conversionType");
            if (conversionTypeField == null)
                return;
            Field typeField = panel.props.getField("type");
            // Compares by identity against the enum constant. A missing type field counts as
            // non-String.
            boolean isString = typeField != null && typeField.getValue() == Datatypes$BasicDatatype.String;
            panel.props.setVisibleField(conversionTypeField, isString);
            // Clearing means a hidden conversionType field never keeps a value.
            if (!isString)
                FormHelper.setPropertyValue(conversionTypeField, null);
        }
    }
