/*
 * Keeps the bound attribute's fetch type in step with the mapping type chosen in the watched
 * property.
 */
package com.telsaria.studio.ui.attribute.form;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.EntityAttribute.MappingType;
import com.telsaria.studio.common.model.FetchType;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

class FetchTypeListener implements PropertyChangeHandler {

    final AttributePropertiesPanel panel;

    FetchTypeListener(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        MappingType cardinality = (MappingType) property.getValue();
        Attribute attribute = (Attribute) panel.beanItem.getBean();

        // With no mapping type, the fetch type is cleared.
        if (cardinality == null) {
            attribute.setFetchType(null);
            return;
        }

        switch (cardinality) {
            // These three kinds always end with a null fetch type.
            case DATATYPE:
            case ENUM:
            case EMBEDDED:
                attribute.setFetchType(null);
                break;
            case ASSOCIATION:
            case COMPOSITION:
                // Association and composition get LAZY only when no fetch type is set, so a value
                // already chosen survives later mapping-type changes.
                if (attribute.getFetchType() == null)
                    attribute.setFetchType(FetchType.LAZY);
                break;
        }
    }
}
