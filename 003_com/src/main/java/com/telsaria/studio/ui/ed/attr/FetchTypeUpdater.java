/*
 * Keeps the edited attribute's fetch type consistent with its mapping type. A null mapping and the
 * value kinds DATATYPE, ENUM and EMBEDDED clear the fetch type, while ASSOCIATION and COMPOSITION
 * get a default.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

class FetchTypeUpdater implements PropertyChangeHandler {
    final AttributePropertiesPanel panel;

    FetchTypeUpdater(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        EntityAttribute.MappingType newMappingType = (EntityAttribute.MappingType) property.getValue();
        EntityAttribute attribute = panel.attributeItem.getBean();
        if (newMappingType == null) {
            attribute.setFetchType(null);
            return;
        }
        switch (newMappingType) {
            case DATATYPE:
            case ENUM:
            case EMBEDDED:
                attribute.setFetchType(null);
                break;

            case ASSOCIATION:
            case COMPOSITION:
                // An existing choice such as EAGER is kept; LAZY is only set when no fetch type is
                // present yet.
                if (attribute.getFetchType() == null) {
                    attribute.setFetchType(EntityAttribute.FetchType.LAZY);
                }
                break;
        }
    }
}
