package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.ui.common.PropertyAction;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

/**
 * disable join table non owner side
 *
 */
class AttributePropertiesPanel$JoinTableTypeAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$JoinTableTypeAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(Property property) {
        Datatype datatype = (Datatype) property.getValue();
        // Only entity types with MANY_TO_MANY cardinality have a join table. Anything else leaves
        // the join table state untouched.
        if (!(datatype instanceof Entity)) {
            return;
        }

        Field cardinalityField = panel.props.getField("cardinality");
        if (cardinalityField.getValue() != Cardinality.MANY_TO_MANY) {
            return;
        }

        EntityAttribute attribute = panel.attributeItem.getBean();
        if (!(attribute instanceof EntityAttributeModel)) {
            return;
        }

        // The owner side gets a fresh empty JoinTable, replacing any previous one.
        // generateJoinTableNames runs only after it is set.
        if (attribute.isOwner()) {
            panel.disableJoinTableFields();
            panel.enableJoinTableFields();
            ((EntityAttributeModel) attribute).setJoinTable(new JoinTable());
            panel.generateJoinTableNames();
        } else {
            // The non-owner side keeps no join table. NULL_ANNOTATION is the marker
            // JoinTableChangeListener checks for.
            panel.disableJoinTableFields();
            ((EntityAttributeModel) attribute).setJoinTable(JoinTable.NULL_ANNOTATION);
        }
    }
}
