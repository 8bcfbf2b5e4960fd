package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.ui.common.PropertyAction;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;

/**
 * Fills "cardinality" list with actual values depending on mapping type: for
 * COMPOSITION leaves ONE_TO_MANY and ONE_TO_ONE, otherwise adds all types.
 * Does nothing for embeddable entities and mapped superclasses.
 *
 */
class AttributePropertiesPanel$MappingCardinalityListFillAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$MappingCardinalityListFillAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(Property ds) {
        // For embeddable entities and mapped superclasses the list is left exactly as it is.
        if (panel.entity.isEmbeddable() || panel.entity.isMappedSuperclass()) {
            return;
        }
        MappingType mappingType = (MappingType) ds.getValue();
        ComboBox cardinalitySelect = (ComboBox) panel.props.getField("cardinality");

        // Only the MANY_* items depend on the mapping type. Adding an item already in the ComboBox
        // does not duplicate it.
        if (mappingType == MappingType.COMPOSITION) {
            cardinalitySelect.removeItem(Cardinality.MANY_TO_MANY);
            cardinalitySelect.removeItem(Cardinality.MANY_TO_ONE);
        } else {
            cardinalitySelect.addItem(Cardinality.MANY_TO_MANY);
            cardinalitySelect.addItem(Cardinality.MANY_TO_ONE);
        }
        cardinalitySelect.addItem(Cardinality.ONE_TO_MANY);
        cardinalitySelect.addItem(Cardinality.ONE_TO_ONE);
    }
}
