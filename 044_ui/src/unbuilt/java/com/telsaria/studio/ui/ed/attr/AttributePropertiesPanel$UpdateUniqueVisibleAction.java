package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute$MappingType;
import com.telsaria.studio.ui.common.PropertyAction;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class AttributePropertiesPanel$UpdateUniqueVisibleAction implements PropertyAction {

        final AttributePropertiesPanel panel;

        AttributePropertiesPanel$UpdateUniqueVisibleAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void fire(Property property) {
            EntityAttribute$MappingType mappingType = (EntityAttribute$MappingType) panel.props.getField("mappingType").getValue();
            EntityAttribute$Cardinality cardinality = (EntityAttribute$Cardinality) panel.props.getField("cardinality").getValue();
            // A null owner value counts as not owner.
            boolean owner = Boolean.TRUE.equals(panel.props.getField("owner").getValue());

            Field uniqueField = panel.props.getField("unique");
            // Unique is shown for datatype and enum attributes, and for to-one associations or
            // compositions, except the non-owning side of ONE_TO_ONE. When hidden it is also reset
            // to false, so no hidden value remains.
            if (EntityAttribute$MappingType.DATATYPE == mappingType ||
                    EntityAttribute$MappingType.ENUM == mappingType ||
                    (EntityAttribute$MappingType.ASSOCIATION == mappingType ||
                            EntityAttribute$MappingType.COMPOSITION == mappingType)
                            && cardinality != null && !cardinality.isMany() &&
                            (cardinality != EntityAttribute$Cardinality.ONE_TO_ONE || owner)) {
                panel.props.setVisibleField(uniqueField, true);
            } else {
                FormHelper.setPropertyValue(uniqueField, false);
                panel.props.setVisibleField(uniqueField, false);
            }
        }
    }
