/*
 * Keeps an attribute's column overrides in step with its mapping type whenever the watched
 * property changes. It reads the mapping type from the form and rewrites the bean's override map
 * in place, so any code holding that map sees the result.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;

public class AttributeOverridesAction implements PropertyAction {
    private final AttributePropertiesPanel panel;
    private final AttributeForm props;
    private final EntityAttributeBean attributeItem;

    public AttributeOverridesAction(AttributePropertiesPanel panel, AttributeForm props, EntityAttributeBean attributeItem) {
        this.panel = panel;
        this.props = props;
        this.attributeItem = attributeItem;
    }

    @Override
    public void fire(String property) {
        final EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) props.getPropertyValue("mappingType");
        // Embedded mapping replaces the map's contents with the generated overrides; any other
        // mapping type, including null, empties the map.
        if (EntityAttribute.MappingType.EMBEDDED == mappingType) {
            attributeItem.getAttributeOverrides().clear();
            // The overrides are built by the panel from the bean's model item. They are added only
            // after the clear, so keys left over from an earlier embedded type cannot survive next
            // to the new ones.
            attributeItem.getAttributeOverrides().putAll(panel.generateAttributeOverrides(attributeItem.getItem()));
        } else {
            attributeItem.getAttributeOverrides().clear();
        }
    }
}
