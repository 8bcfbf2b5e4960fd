/*
 * When the mapping type changes to composition and the bound attribute's type is embedded, adds
 * every Cardinality constant that the cardinality combo box lacks. Other mapping types or
 * attribute types leave the list unchanged, and no item is ever removed here.
 */
package com.telsaria.studio.ui.attribute.form;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.EntityAttribute.MappingType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.embedded.EmbeddedType;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;

class CardinalityOptionsListener implements PropertyChangeHandler {

    final AttributePropertiesPanel panel;

    CardinalityOptionsListener(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        MappingType mappingType = (MappingType) property.getValue();
        DataType attrType = ((Attribute) panel.beanItem.getBean()).getType();

        //populate embeddable cardinality
        if (mappingType == MappingType.COMPOSITION && attrType != null && attrType instanceof EmbeddedType) {
            ComboBox cardinalityField = (ComboBox) panel.bindingForm.getField("cardinality");
            for (Cardinality cardinality : Cardinality.values()) {
                // The containsId check keeps items unique, so repeated changes add no duplicates;
                // missing constants go after existing items in enum order.
                if (!cardinalityField.containsId(cardinality))
                    cardinalityField.addItem(cardinality);
            }
        }
    }
}
