/*
 * Keeps the fetch type in step with the mapping type. Datatype, enum and embedded mappings clear
 * it. Association and composition get LAZY only when the edited attribute has no fetch type yet.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.EntityAttribute$FetchType;
import com.telsaria.studio.backend.model.EntityAttribute$MappingType;

class AttributePropertiesPanel$MappingFetchTypeChangeAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$MappingFetchTypeChangeAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(String targetPropertyId) {
        EntityAttribute$MappingType mappingType = (EntityAttribute$MappingType) panel.props.getPropertyValue(targetPropertyId);
        // A cleared mapping type also clears the fetch type and returns before the switch, which
        // would throw a NullPointerException on a null enum.
        if (mappingType == null) {
            panel.props.setPropertyValue("fetchType", null);
            return;
        }

        switch (mappingType) {
            case DATATYPE:
            case ENUM:
            case EMBEDDED:
                panel.props.setPropertyValue("fetchType", null);
                break;

            case ASSOCIATION:
            case COMPOSITION:
                // The check reads the attribute item, not the form, so a fetch type already stored
                // on the item is kept rather than reset to LAZY.
                if (panel.attributeItem.getFetchType() == null) {
                    panel.props.setPropertyValue("fetchType", EntityAttribute$FetchType.LAZY);
                }
                break;
        }
    }
}
