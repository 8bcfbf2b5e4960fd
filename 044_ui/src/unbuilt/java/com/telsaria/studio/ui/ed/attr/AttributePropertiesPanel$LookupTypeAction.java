package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.ui.common.PropertyAction;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

/**
 * Shows "Lookup type" property for attributes with MANY_TO_ONE cardinality
 * or with ONE_TO_ONE cardinality that are not compositions
 *
 */
class AttributePropertiesPanel$LookupTypeAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$LookupTypeAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(Property ds) {
        Field lookupTypeField = panel.props.getField("lookupType");
        Field cardinalityField = panel.props.getField("cardinality");
        Field mappingField = panel.props.getField("mappingType");

        // If any of the three fields is absent from the form, visibility stays as it was.
        if (lookupTypeField == null || cardinalityField == null || mappingField == null)
            return;

        Cardinality cardinality = (Cardinality) cardinalityField.getValue();
        // For example, ONE_TO_ONE ASSOCIATION shows the field and ONE_TO_ONE COMPOSITION hides it.
        // ONE_TO_MANY and MANY_TO_MANY always hide it.
        panel.props.setVisibleField(lookupTypeField, (cardinality == Cardinality.ONE_TO_ONE && mappingField.getValue() != MappingType.COMPOSITION)
                || cardinality == Cardinality.MANY_TO_ONE);
    }
}
