/*
 * Derives the bean's fetch type from the new mapping type. Null, NONE, COLUMN and FOREIGN_KEY
 * clear it. JOIN_TABLE and MAPPED_BY set EAGER only when no fetch type is set yet, so a fetch type
 * already chosen survives a switch between those two.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.FetchType;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.ui.common.PropertyChangeListener;
import com.vaadin.data.Property;

class FetchTypeListener implements PropertyChangeListener {
    final AttributePropertiesPanel panel;

    FetchTypeListener(AttributePropertiesPanel attributePropertiesPanel) {
        this.panel = attributePropertiesPanel;
    }

    @Override
    public void propertyChange(Property property) {
        MappingType type = (MappingType) property.getValue();
        Attribute attribute = (Attribute) panel.attributeItem.getBean();
        if (type == null) attribute.setFetchType(null);
        else
            switch (type) {
                case NONE:
                case COLUMN:
                case FOREIGN_KEY:
                    attribute.setFetchType(null);
                    break;
                case JOIN_TABLE:
                case MAPPED_BY:
                    if (attribute.getFetchType() == null) attribute.setFetchType(FetchType.EAGER);
                    break;
            }
    }
}
