package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.FetchType;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.ui.common.PropertyAction;
import com.vaadin.data.Property;

class AttributePropertiesPanel$MappingFetchTypeChangeAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$MappingFetchTypeChangeAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(Property ds) {
        MappingType mappingType = (MappingType) ds.getValue();

        EntityAttribute attr = panel.attributeItem.getBean();

        if (!(attr instanceof EntityAttributeModel)) return;

        // Clearing the mapping type also clears the fetch type.
        if (mappingType == null) {
            ((EntityAttributeModel) attr).setFetchType(null);
            return;
        }

        switch (mappingType) {
            case ASSOCIATION:
            case COMPOSITION:
                // LAZY is only a default. A fetch type already set survives switching between
                // ASSOCIATION and COMPOSITION.
                if (attr.getFetchType() == null) {
                    ((EntityAttributeModel) attr).setFetchType(FetchType.LAZY);
                }
                break;
            // Non-reference mappings carry no fetch type. Other enum values leave it unchanged.
            case DATATYPE:
            case ENUM:
            case EMBEDDED:
                ((EntityAttributeModel) attr).setFetchType(null);
                break;
        }
    }
}
