/*
 * Passes the new mapping type and the entity's isSoftDeleteEx result to the panel's
 * updateOnDelete, so the on-delete settings follow both.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.ui.common.PropertyListener;
import com.vaadin.data.Property;

class SoftDeleteListener implements PropertyListener {
    final AttributePropertiesPanel panel;

    SoftDeleteListener(AttributePropertiesPanel attributePropertiesPanel) {
        panel = attributePropertiesPanel;
    }

    @Override
    public void propertyChanged(Property property) {
        MappingType mappingType = (MappingType) property.getValue();
        panel.updateOnDelete(panel.entity.isSoftDeleteEx(), mappingType);
    }

}
