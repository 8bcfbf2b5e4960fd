/*
 * When the mapping type becomes COMPOSITION and the attribute's type is a DerivedEntity, adds back
 * every Cardinality constant missing from the cardinality combo box. This restores ONE_TO_ONE and
 * ONE_TO_MANY, which TypeChangeListener removes for derived entity types.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.derived.DerivedEntity;
import com.telsaria.studio.ui.common.PropertyListener;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;

class CardinalityOptionsListener implements PropertyListener {

    final AttributePropertiesPanel $host;

    CardinalityOptionsListener(AttributePropertiesPanel panel) {
        $host = panel;
    }

    @Override
    public void propertyChanged(Property property) {
        MappingType value = (MappingType) property.getValue();
        AttributeType attributeType = ((Attribute) $host.beanItem.getBean()).getType();
        if (value == MappingType.COMPOSITION && attributeType != null && attributeType instanceof DerivedEntity)
        {
            ComboBox cardinalityField = (ComboBox) $host.attributeForm.getField("cardinality");
            // The containsId check keeps existing items in place and never adds a constant twice.
            for (Cardinality cardinality : Cardinality.values()) {
                if (!cardinalityField.containsId(cardinality)) {
                    cardinalityField.addItem(cardinality);
                }
            }
        }
    }
}
