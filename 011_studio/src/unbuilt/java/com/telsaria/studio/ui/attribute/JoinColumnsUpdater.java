/*
 * Property listener that rebuilds or empties the join columns of the attribute edited in the form
 * each time it fires. It reads the type, mapping type and cardinality from the form's item
 * properties. It asks the form for fresh columns only for an association or composition with
 * many-to-one or one-to-one cardinality to an entity whose composite key type is set. Every other
 * combination clears the current list.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.ui.common.PropertyListener;
import com.vaadin.data.Property;

class JoinColumnsUpdater implements PropertyListener {

    final AttributePropertiesPanel form;

    JoinColumnsUpdater(AttributePropertiesPanel form) {
        this.form = form;
    }

    // Join columns are kept only for references to entities with a composite key
    @Override
    public void propertyChanged(Property property) {
        AttributeType type = (AttributeType) form.attributeItem.getItemProperty("type").getValue();
        Attribute attribute = (Attribute)form.attributeItem.getBean();
        if (type instanceof EntityModel) {
            EntityModel entity = (EntityModel) type;
            if (entity.getCompKeyType() != null) {
                MappingType mappingType = (MappingType) form.attributeItem.getItemProperty("mappingType").getValue();
                if (mappingType == MappingType.ASSOCIATION || mappingType == MappingType.COMPOSITION) {
                    Cardinality cardinality = (Cardinality) form.attributeItem.getItemProperty("cardinality").getValue();
                    if (cardinality == Cardinality.MANY_TO_ONE || cardinality == Cardinality.ONE_TO_ONE) {
                        // This branch replaces the list with a new one from the form. Every
                        // clearing branch instead empties the existing list in place, so
                        // getJoinColumns must return a non-null list.
                        attribute.setJoinColumns(form.createJoinColumns(attribute, entity));
                    } else {
                        attribute.getJoinColumns().clear();
                    }
                } else {
                    attribute.getJoinColumns().clear();
                }
            } else {
                attribute.getJoinColumns().clear();
            }
        } else {
            attribute.getJoinColumns().clear();
        }
    }
}
