package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute$MappingType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.ui.common.PropertyAction;
import com.vaadin.data.Property;

/**
 * Join columns exist only for an entity type with a composite key, ASSOCIATION or COMPOSITION
 * mapping, and MANY_TO_ONE or ONE_TO_ONE cardinality. Every other combination clears them.
 */
class AttributePropertiesPanel$JoinColumnsAction implements PropertyAction {

        final AttributePropertiesPanel panel;

        AttributePropertiesPanel$JoinColumnsAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void fire(Property property) {
            Datatype datatype = (Datatype) panel.attributeItem.getItemProperty("type").getValue();
            EntityAttribute attribute = (EntityAttribute) panel.attributeItem.getBean();
            if (datatype instanceof Entity && ((Entity) datatype).getCompKeyType() != null) {
                EntityAttribute$MappingType mapping = (EntityAttribute$MappingType) panel.attributeItem.getItemProperty("mappingType").getValue();

                if (mapping != EntityAttribute$MappingType.ASSOCIATION && mapping != EntityAttribute$MappingType.COMPOSITION) {
                    attribute.getJoinColumns().clear();
                    return;
                }

                EntityAttribute$Cardinality cardinality = (EntityAttribute$Cardinality) panel.attributeItem.getItemProperty("cardinality").getValue();
                if (cardinality != EntityAttribute$Cardinality.MANY_TO_ONE && cardinality != EntityAttribute$Cardinality.ONE_TO_ONE) {
                    attribute.getJoinColumns().clear();
                    return;
                }

                // Only an EntityAttributeModel can take generated join columns; in that case any
                // other attribute keeps its current list.
                if (attribute instanceof EntityAttributeModel) {
                    ((EntityAttributeModel) attribute).setJoinColumns(panel.generateJoinColumns(attribute, (Entity) datatype));
                }
            } else {
                attribute.getJoinColumns().clear();
            }
        }
    }
