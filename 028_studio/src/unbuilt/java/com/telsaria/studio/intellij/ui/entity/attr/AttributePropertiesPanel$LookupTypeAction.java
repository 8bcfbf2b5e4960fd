/*
 * Recomputes the visibility of the lookupType field from the current cardinality and mapping type,
 * whichever property fired.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute$MappingType;

/**
 * Shows the lookup type field for many-to-one and non-composition one-to-one attributes.
 */
class AttributePropertiesPanel$LookupTypeAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$LookupTypeAction(AttributePropertiesPanel attributePropertiesPanel) {
        this.panel = attributePropertiesPanel;
    }

    @Override
    public void fire(String propertyId) {
        EntityAttribute$Cardinality cardinalityCB =
                (EntityAttribute$Cardinality) panel.props.getPropertyValue("cardinality");

        // && binds tighter than ||, so MANY_TO_ONE shows the field for any mapping type, while
        // ONE_TO_ONE shows it only when the mapping is not COMPOSITION; for example, ONE_TO_ONE
        // with COMPOSITION hides it.
        boolean displayed =
                cardinalityCB == EntityAttribute$Cardinality.ONE_TO_ONE &&
                        panel.props.getPropertyValue("mappingType") != EntityAttribute$MappingType.COMPOSITION
                        || cardinalityCB == EntityAttribute$Cardinality.MANY_TO_ONE;

        panel.props.setVisibleField("lookupType", displayed);
    }
}
