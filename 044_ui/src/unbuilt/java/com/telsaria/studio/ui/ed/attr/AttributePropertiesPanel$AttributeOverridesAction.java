package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute$MappingType;
import com.telsaria.studio.ui.common.PropertyAction;
import com.vaadin.data.Property;

/**
 * Keeps the attribute overrides in step with the mapping type.
 */
class AttributePropertiesPanel$AttributeOverridesAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$AttributeOverridesAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    public void fire(Property property) {
        EntityAttribute$MappingType mappingType = (EntityAttribute$MappingType) this.panel.attributeItem.getItemProperty("mappingType").getValue();
        EntityAttribute entityAttribute = (EntityAttribute) this.panel.attributeItem.getBean();
        // EMBEDDED merges generated overrides into the map, replacing entries with equal keys. Any
        // other mapping type empties the map.
        if (mappingType == EntityAttribute$MappingType.EMBEDDED) {
            entityAttribute.getAttributeOverrides().putAll(this.panel.generateAttributeOverrides(entityAttribute));
        } else {
            entityAttribute.getAttributeOverrides().clear();
        }

    }
}
