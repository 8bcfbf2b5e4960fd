/*
 * When the attribute's type changes to an entity while the cardinality is MANY_TO_MANY, resets the
 * join table to match ownership. An owner gets its join table fields refreshed and cleared, a new
 * JoinTable, and regenerated names. A non-owner has its join table removed. Other types and
 * cardinalities are ignored.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.annotation.JoinTable;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

class JoinTableOwnerListener implements PropertyChangeHandler {
    final AttributePropertiesPanel panel;

    JoinTableOwnerListener(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        DataType type = (DataType) property.getValue();

        if (type != null && type instanceof Entity) {
            if (panel.form.getField("cardinality").getValue() ==
                    EntityAttribute.Cardinality.MANY_TO_MANY) {
                // Ownership is read from the bean here, not from the owner form field.
                if (((EntityAttribute) panel.attributeItem.getBean()).isOwner()) {
                    panel.updateJoinTableFields();
                    panel.clearJoinTableFields();
                    ((EntityAttribute) panel.attributeItem.getBean())
                            .setJoinTable(new JoinTable());
                    // The new JoinTable is in place before updateJoinTableNames runs.
                    panel.updateJoinTableNames();
                } else {
                    panel.updateJoinTableFields();
                    ((EntityAttribute) panel.attributeItem.getBean())
                            .setJoinTable(null);
                }
            }
        }

    }
}
