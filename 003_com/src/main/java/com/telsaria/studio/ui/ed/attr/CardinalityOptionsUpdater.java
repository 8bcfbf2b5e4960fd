/*
 * Adjusts the cardinality choices in the panel's combo box when the mapping type changes.
 * Embeddable and mapped-superclass entities are skipped, and their combo box is left as it is.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;

class CardinalityOptionsUpdater implements PropertyChangeHandler {
    final AttributePropertiesPanel panel;

    CardinalityOptionsUpdater(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        if (!panel.entity.isEmbeddable() && !panel.entity.isMappedSuperclass()) {
            EntityAttribute.MappingType newMappingType = (EntityAttribute.MappingType) property.getValue();
            ComboBox cardinality = (ComboBox) panel.props.getField("cardinality");
            // Composition keeps only ONE_TO_MANY and ONE_TO_ONE. For example, switching from
            // ASSOCIATION to COMPOSITION removes MANY_TO_MANY and MANY_TO_ONE, and switching back
            // restores them.
            if (newMappingType == EntityAttribute.MappingType.COMPOSITION) {
                cardinality.removeItem(EntityAttribute.Cardinality.MANY_TO_MANY);
                cardinality.removeItem(EntityAttribute.Cardinality.MANY_TO_ONE);
            } else {
                cardinality.addItem(EntityAttribute.Cardinality.MANY_TO_MANY);
                cardinality.addItem(EntityAttribute.Cardinality.MANY_TO_ONE);
            }
            // These two options are added on every change, so they are present for every mapping
            // type.
            cardinality.addItem(EntityAttribute.Cardinality.ONE_TO_MANY);
            cardinality.addItem(EntityAttribute.Cardinality.ONE_TO_ONE);
        }
    }
}
