package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute$MappingType;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.ui.common.PropertyAction;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;

/**
 * When mapping becomes COMPOSITION, ONE_TO_MANY is offered only if the type is not a BaseEntity.
 * Any other mapping value leaves the cardinality options unchanged.
 */
class AttributePropertiesPanel$InitCompositionAction implements PropertyAction {

        final AttributePropertiesPanel panel;

        AttributePropertiesPanel$InitCompositionAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void fire(Property property) {
            Object mappingTypeValue = property.getValue();
            ComboBox cardinalityField = (ComboBox) panel.props.getField("cardinality");

            if (mappingTypeValue != EntityAttribute$MappingType.COMPOSITION) {
                return;
            }

            Datatype type = (Datatype)panel.props.getField("type").getValue();

            if ((type instanceof BaseEntity)) {
                cardinalityField.removeItem(EntityAttribute$Cardinality.ONE_TO_MANY);
            } else {
                cardinalityField.addItem(EntityAttribute$Cardinality.ONE_TO_MANY);
            }
        }
    }
