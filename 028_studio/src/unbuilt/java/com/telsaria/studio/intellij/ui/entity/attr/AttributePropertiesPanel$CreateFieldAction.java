/*
 * Ties the readOnly field to the fired boolean property: readOnly is editable only while that
 * property is true, and is forced to true otherwise.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

class AttributePropertiesPanel$CreateFieldAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$CreateFieldAction(AttributePropertiesPanel attributePropertiesPanel) {
        this.panel = attributePropertiesPanel;
    }

    @Override
    public void fire(String propertyId) {
        Object value = panel.props.getPropertyValue(propertyId);
        // Boolean.TRUE.equals treats null and non-Boolean values as false, so an unset property
        // locks readOnly to true.
        boolean enabled = Boolean.TRUE.equals(value);

        panel.props.setEnabledField("readOnly", enabled);
        if (!enabled) {
            panel.props.setPropertyValue("readOnly", true);
        }
    }
}
