/*
 * Sets up or drops the join table when the cardinality or owner flag changes. Only a many-to-many
 * owner gets a fresh join table with regenerated names. The non-owning side gets the null
 * annotation, and any other cardinality clears the join table in both the attribute and the panel.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;

public class JoinTableCardinalityAction implements PropertyAction {

    private final AttributePropertiesPanel panel;
    private final AttributeForm props;
    private final EntityAttributeBean attributeItem;

    public JoinTableCardinalityAction(AttributePropertiesPanel panel, AttributeForm props, EntityAttributeBean attributeItem) {
        this.panel = panel;
        this.props = props;
        this.attributeItem = attributeItem;
    }

    @Override
    public void fire(String propertyName) {
        EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) props.getValueModel("cardinality").getValue();

        // Unboxing needs the owner value model to hold a non-null Boolean, or this line throws.
        boolean owner = (Boolean) props.getValueModel("owner").getValue();
        if (EntityAttribute.Cardinality.MANY_TO_MANY == cardinality) {
            if (owner) {
                panel.setJoinTable(new JoinTable());
                // Disabling and then enabling resets the join table fields before names are
                // generated; JoinTableTypeAction runs the same pair.
                panel.disableJoinTableFields();
                panel.enableJoinTableFields();
                panel.generateJoinTableNames();
            } else {
                panel.setJoinTable(JoinTable.NULL_ANNOTATION);
            }
        } else {
            // Outside many-to-many, the null annotation is also written straight into the
            // attribute bean, not only into the panel.
            attributeItem.setJoinTable(JoinTable.NULL_ANNOTATION);
            panel.disableJoinTableFields();
            panel.setJoinTable(JoinTable.NULL_ANNOTATION);
        }
    }
}
