/*
 * Shows the conversionType field only while the attribute's type is the basic String datatype, and
 * clears its value otherwise.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Datatypes$BasicDatatype;

class AttributePropertiesPanel$ConversionTypeAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$ConversionTypeAction(AttributePropertiesPanel attributePropertiesPanel) {
        this.panel = attributePropertiesPanel;
    }

    @Override
    public void fire(String propertyId) {
        // Panels built without a conversionType field skip the action entirely.
        if (panel.props.getField("conversionType") == null) {
            return;
        }

        Object value = panel.props.getPropertyValue("type");
        // This compares by reference against the enum constant, so any other type, including an
        // entity type or null, hides the field.
        boolean enabled = value == Datatypes$BasicDatatype.String;

        panel.props.setVisibleField("conversionType", enabled);
        if (!enabled) {
            panel.props.setPropertyValue("conversionType", null);
        }
    }
}
