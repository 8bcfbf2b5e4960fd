/*
 * When the fired property's datatype is an entity and cardinality is MANY_TO_MANY, resets the join
 * table. An owning attribute gets a new JoinTable with regenerated names, and a non-owner gets the
 * null annotation with its fields disabled. Other types or cardinalities leave the join table
 * unchanged.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.annotation.JoinTable;

class AttributePropertiesPanel$JoinTableTypeAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$JoinTableTypeAction(AttributePropertiesPanel attributePropertiesPanel) {
        this.panel = attributePropertiesPanel;
    }

    @Override
    public void fire(String propertyId) {
        Datatype metaPropertyDatatype = (Datatype) panel.props.getPropertyValue(propertyId);
        if (metaPropertyDatatype instanceof Entity &&
                panel.props.getValueModel("cardinality").getValue() == EntityAttribute$Cardinality.MANY_TO_MANY) {
            // Ownership comes from the attribute item here, not from the owner property's value
            // model.
            if (panel.attributeItem.isOwner()) {
                panel.disableJoinTableFields();
                // Here the fields are reset before the new JoinTable is set, and names are
                // generated last.
                panel.enableJoinTableFields();
                panel.setJoinTable(new JoinTable());
                panel.generateJoinTableNames();
            } else {
                panel.disableJoinTableFields();
                panel.setJoinTable(JoinTable.NULL_ANNOTATION);
            }
        }
    }
}
