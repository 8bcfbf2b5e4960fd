/*
 * Keeps the attribute's fetch type in line with its mapping type. It clears the fetch type for a
 * null, DATATYPE, ENUM or EMBEDDED mapping, and defaults it to LAZY for ASSOCIATION or
 * COMPOSITION.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.FetchType;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.ui.common.PropertyListener;
import com.vaadin.data.Property;

class FetchTypeListener implements PropertyListener {

    final AttributePropertiesPanel $host;

    FetchTypeListener(AttributePropertiesPanel panel) {
        $host = panel;
    }

    @Override
    public void propertyChanged(Property property) {
        MappingType mappingType = (MappingType) property.getValue();
        Attribute attribute = (Attribute) $host.beanItem.getBean();
        // Null is handled before the switch because switching on a null enum throws
        // NullPointerException.
        if (mappingType == null) {
            attribute.setFetchType(null);
            return;
        }
        switch (mappingType) {
            case DATATYPE:
            case ENUM:
            case EMBEDDED:
                attribute.setFetchType(null);
                break;
            case ASSOCIATION:
            case COMPOSITION:
                // An already chosen fetch type is kept; LAZY is set only when none is present.
                if (attribute.getFetchType() == null) {
                    attribute.setFetchType(FetchType.LAZY);
                }
                break;
            // Any other mapping type leaves the fetch type unchanged.
            default:
        }
    }
}
