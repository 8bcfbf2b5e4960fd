/*
 * Reshapes the cardinality combo box whenever the mapping type property changes. A composition
 * mapping drops the many-to-many and many-to-one choices, and any other mapping puts them back.
 * One-to-many and one-to-one are added in every case. Attributes of embeddable or
 * mapped-superclass entities are left untouched.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute$MappingType;
import com.telsaria.studio.intellij.ui.propertyform.FormComboBox;

class AttributePropertiesPanel$MappingCardinalityListFillAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$MappingCardinalityListFillAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(String targetPropertyId) {
        if (panel.entity.isEmbeddable() || panel.entity.isMappedSuperclass()) {
            return;
        }
        // targetPropertyId names the mapping type field that fired, so its form value is read
        // rather than the stored attribute's.
        EntityAttribute$MappingType newMappingType = (EntityAttribute$MappingType) panel.props.getPropertyValue(targetPropertyId);
        final FormComboBox cardinality = (FormComboBox) panel.props.getField("cardinality");
        if (newMappingType == EntityAttribute$MappingType.COMPOSITION) {
            cardinality.removeElement(EntityAttribute$Cardinality.MANY_TO_MANY);
            cardinality.removeElement(EntityAttribute$Cardinality.MANY_TO_ONE);
        } else {
            cardinality.addElement(EntityAttribute$Cardinality.MANY_TO_MANY);
            cardinality.addElement(EntityAttribute$Cardinality.MANY_TO_ONE);
        }
        // These two calls run after both branches, so the one-to-* options stay on offer whichever
        // mapping type is chosen.
        cardinality.addElement(EntityAttribute$Cardinality.ONE_TO_MANY);
        cardinality.addElement(EntityAttribute$Cardinality.ONE_TO_ONE);
    }
}
