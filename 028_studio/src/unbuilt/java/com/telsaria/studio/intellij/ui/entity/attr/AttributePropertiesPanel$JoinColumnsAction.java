/*
 * Keeps the edited attribute's join columns in step with its type, mapping type and cardinality.
 * Columns are rebuilt through the panel's generateJoinColumns only when all three allow it; every
 * other branch clears the list.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute$MappingType;

/**
 * Generates join columns for a single-valued association or composition to an entity with a composite key,
 * clears them otherwise.
 */
class AttributePropertiesPanel$JoinColumnsAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$JoinColumnsAction(AttributePropertiesPanel attributePropertiesPanel) {
        this.panel = attributePropertiesPanel;
    }

    @Override
    public void fire(String propertyId) {
        Datatype attributeDatatype = (Datatype) panel.props.getPropertyValue("type");
        // A non-null getCompKeyType is the composite-key test, so an Entity without a composite
        // key type falls to the clearing else branch.
        if (attributeDatatype instanceof Entity && ((Entity) attributeDatatype).getCompKeyType() != null) {
            EntityAttribute$MappingType mappingType =
                    (EntityAttribute$MappingType) panel.props.getPropertyValue("mappingType");
            // Worked case: a composite-key entity type with ASSOCIATION and MANY_TO_ONE gets
            // generated columns, while the same type with ONE_TO_MANY has its columns cleared.
            if (mappingType != EntityAttribute$MappingType.ASSOCIATION && mappingType != EntityAttribute$MappingType.COMPOSITION) {
                panel.attributeItem.getJoinColumns().clear();
                return;
            }
            EntityAttribute$Cardinality cardinality = (EntityAttribute$Cardinality) panel.props.getPropertyValue("cardinality");
            if (cardinality != EntityAttribute$Cardinality.MANY_TO_ONE && cardinality != EntityAttribute$Cardinality.ONE_TO_ONE) {
                panel.attributeItem.getJoinColumns().clear();
                return;
            }

            // Columns are generated from the attribute being edited and the target entity, then
            // stored on the attribute item.
            panel.attributeItem.setJoinColumns(
                    panel.generateJoinColumns(panel.attributeItem.getItem(),
                            (Entity) attributeDatatype));

        } else {
            panel.attributeItem.getJoinColumns().clear();
        }
    }
}
