/*
 * When the chosen type is an entity model and the cardinality is MANY_TO_MANY, this rebuilds the
 * join table from the owner flag. An owner gets cleared, enabled and refilled fields with a fresh
 * JoinTable. A non-owner gets cleared fields and the shared EMPTY instance.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.ui.common.PropertyListener;
import com.vaadin.data.Property;

class RelationTypeListener implements PropertyListener {
    final AttributePropertiesPanel panel;


    RelationTypeListener(AttributePropertiesPanel attributePropertiesPanel) {
        panel = attributePropertiesPanel;
    }

    @Override
    public void propertyChanged(Property property) {
        AttributeType type = (AttributeType) property.getValue();
        if (type != null && type instanceof EntityModel) {
            Object cardinality = panel.attributeForm.getField("cardinality").getValue();
            // This if has no braces and the if/else below is its whole body, so any other
            // cardinality skips both branches.
            if (cardinality == Cardinality.MANY_TO_MANY)
                if (((Attribute) panel.attributeItem.getBean()).isOwner()) {
                    panel.clearJoinTableFields();
                    panel.enableJoinTableFields();
                    ((Attribute) panel.attributeItem.getBean()).setJoinTable(new JoinTable());
                    panel.updateJoinTableFields();
                } else {
                    panel.clearJoinTableFields();
                    ((Attribute) panel.attributeItem.getBean()).setJoinTable(JoinTable.EMPTY);
                }
        }
    }
}
