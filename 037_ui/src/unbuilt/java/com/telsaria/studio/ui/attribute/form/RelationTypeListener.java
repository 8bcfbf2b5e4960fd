/*
 * When the target type changes to an entity configuration and the cardinality is many-to-many,
 * resets the join table to match the owner flag. An owner gets a new join table with default
 * values and visible fields, and a non-owner gets the empty join table and hidden fields. Other
 * types or cardinalities change nothing.
 */
package com.telsaria.studio.ui.attribute.form;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.Config;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

class RelationTypeListener implements PropertyChangeHandler {

    final AttributePropertiesPanel panel;

    RelationTypeListener(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        DataType value = (DataType) property.getValue();

        // if link to: entity
        if (value == null || !(value instanceof Config))
            return;

        // if relation type is many-to-many
        if (panel.bindingForm.getField("cardinality").getValue() == Cardinality.MANY_TO_MANY) {
            Attribute attribute = (Attribute) panel.beanItem.getBean();

            if (attribute.isOwner()) {
                panel.hideJoinTableFields();

                panel.showJoinTableFields();
                // A new join table replaces any earlier one, so names tied to the previous target
                // are dropped before the defaults are filled.
                attribute.setJoinTable(new com.telsaria.studio.common.model.mapping.JoinTable());
                panel.fillJoinTableDefaults();

                return;
            }

            panel.hideJoinTableFields();

            attribute.setJoinTable(JoinTable.EMPTY);
        }
    }
}
