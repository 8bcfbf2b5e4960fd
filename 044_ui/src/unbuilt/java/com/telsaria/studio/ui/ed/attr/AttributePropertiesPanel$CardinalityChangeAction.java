package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.ui.common.PropertyAction;
import com.vaadin.data.Property;

class AttributePropertiesPanel$CardinalityChangeAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$CardinalityChangeAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    public void fire(Property property) {
        EntityAttribute$Cardinality cardinality = (EntityAttribute$Cardinality) property.getValue();
        Object value = this.panel.props.getItemProperty("type").getValue();
        // The column field is refreshed only for entity types with a single-valued side,
        // MANY_TO_ONE or ONE_TO_ONE.
        if (value instanceof Entity && (cardinality == EntityAttribute$Cardinality.MANY_TO_ONE || cardinality == EntityAttribute$Cardinality.ONE_TO_ONE)) {
            this.panel.updateVisibleColumnField((Entity) value, this.panel.props);
        }

        // Runs for every cardinality, even when the type value is not an entity.
        this.panel.changeOnDeleteInverseField((Datatype) value);
    }
}
