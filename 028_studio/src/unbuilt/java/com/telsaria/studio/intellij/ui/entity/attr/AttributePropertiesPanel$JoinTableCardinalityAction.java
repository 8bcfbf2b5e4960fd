/*
 * Sets up or removes the join table when cardinality or ownership changes. An owning MANY_TO_MANY
 * attribute gets a fresh JoinTable with its fields reset and names generated, and a non-owning one
 * gets the null annotation. Any other cardinality also gets the null annotation and has its fields
 * disabled.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.annotation.JoinTable;

class AttributePropertiesPanel$JoinTableCardinalityAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$JoinTableCardinalityAction(AttributePropertiesPanel attributePropertiesPanel) {
        this.panel = attributePropertiesPanel;
    }

    @Override
    public void fire(String propertyId) {
        EntityAttribute$Cardinality cardinality = (EntityAttribute$Cardinality) panel.props.getValueModel("cardinality").getValue();
        // Both values come from the value models; owner is unboxed, so it must hold a value.
        boolean isOwner = (Boolean) panel.props.getValueModel("owner").getValue();
        if (EntityAttribute$Cardinality.MANY_TO_MANY == cardinality) {
            if (isOwner) {
                panel.setJoinTable(new JoinTable());
                // Disabling and then enabling the join table fields resets them before
                // generateJoinTableNames fills in names for the new table.
                panel.disableJoinTableFields();
                panel.enableJoinTableFields();
                panel.generateJoinTableNames();
            } else {
                panel.setJoinTable(JoinTable.NULL_ANNOTATION);
            }
        } else {
            // Outside MANY_TO_MANY, the null annotation is set directly on the attribute item and
            // also through the panel.
            panel.attributeItem.setJoinTable(JoinTable.NULL_ANNOTATION);
            panel.disableJoinTableFields();
            panel.setJoinTable(JoinTable.NULL_ANNOTATION);
        }
    }
}
