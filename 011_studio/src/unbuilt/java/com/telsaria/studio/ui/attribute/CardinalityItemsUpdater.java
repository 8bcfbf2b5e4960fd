/*
 * Keeps the cardinality combo box's choices in line with the mapping type. MAPPED_BY removes
 * MANY_TO_MANY and ONE_TO_MANY, and any other value, null included, adds them back.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.ui.common.PropertyListener;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;

class CardinalityItemsUpdater implements PropertyListener {
    final AttributePropertiesPanel panel;

    CardinalityItemsUpdater(AttributePropertiesPanel attributePropertiesPanel) {
        this.panel = attributePropertiesPanel;
    }

    @Override
    public void propertyChanged(Property property) {
        MappingType mappingType = (MappingType) property.getValue();
        ComboBox cardinality = ((ComboBox) panel.attributeForm.getField("cardinality"));
        if (mappingType == MappingType.MAPPED_BY) {
            cardinality.removeItem(Cardinality.MANY_TO_MANY);
            cardinality.removeItem(Cardinality.ONE_TO_MANY);
        } else {
            cardinality.addItem(Cardinality.MANY_TO_MANY);
            cardinality.addItem(Cardinality.ONE_TO_MANY);
        }
        // ONE_TO_ONE and MANY_TO_ONE are offered in every case. Adding an id the select already
        // holds leaves its list unchanged.
        cardinality.addItem(Cardinality.ONE_TO_ONE);
        cardinality.addItem(Cardinality.MANY_TO_ONE);
    }
}
