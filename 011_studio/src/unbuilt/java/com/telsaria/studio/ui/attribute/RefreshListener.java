/*
 * Forwards every change of the watched property to the panel's updateMappingFields, whatever the
 * value.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.ui.common.PropertyListener;
import com.vaadin.data.Property;

class RefreshListener implements PropertyListener {

    final AttributePropertiesPanel panel;

    RefreshListener(AttributePropertiesPanel attributePropertiesPanel) {
        panel = attributePropertiesPanel;
    }

    @Override
    public void propertyChanged(Property property) {
        panel.updateMappingFields();
    }

}
