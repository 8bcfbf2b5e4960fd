/*
 * Keeps the bean's attribute overrides in step with its mapping type, which is read from the item
 * rather than from the changed property.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityAttribute.MappingType;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

class MappingTypeListener implements PropertyChangeHandler {

    final AttributePropertiesPanel editor;

    MappingTypeListener(AttributePropertiesPanel editor) {
        this.editor = editor;
    }

    @Override
    public void onValueChange(Property property) {
        MappingType mappingType = (MappingType)editor.attributeItem.getItemProperty("mappingType").getValue();
        EntityAttribute attribute = (EntityAttribute) editor.attributeItem.getBean();

        // Switching to EMBEDDED replaces the map's contents with the built overrides. Any other
        // mapping type drops all overrides.
        if(mappingType == MappingType.EMBEDDED) {
            // The map is changed in place on the bean, so the attribute itself holds the result
            // with no setter call. Clearing first removes overrides left from an earlier embedded
            // type.
            attribute.getAttributeOverrides().clear();
            attribute.getAttributeOverrides().putAll(editor.generateAttributeOverrides(attribute));
        } else {
            attribute.getAttributeOverrides().clear();
        }
    }
}
