/*
 * Reacts to a change of the attribute's type. When the new type is an entity and the cardinality
 * is already many-to-many, the owning side gets a new join table with generated names. The other
 * side gets its fields disabled and the null annotation. Any other type or cardinality leaves the
 * join table as it is.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;

public class JoinTableTypeAction implements PropertyAction {
    private final AttributePropertiesPanel panel;
    private final AttributeForm props;
    private final EntityAttributeBean attributeItem;

    public JoinTableTypeAction(AttributePropertiesPanel panel, AttributeForm props, EntityAttributeBean attributeItem) {
        this.panel = panel;
        this.props = props;
        this.attributeItem = attributeItem;
    }

    @Override
    public void fire(String propertyName) {
        Datatype value = (Datatype) props.getPropertyValue(propertyName);

        if (value instanceof Entity) {
            // Reads the cardinality through its value model, as JoinTableCardinalityAction does,
            // rather than through getPropertyValue.
            Object cardinality = props.getValueModel("cardinality").getValue();
            if (cardinality == EntityAttribute.Cardinality.MANY_TO_MANY) {
                // Ownership comes from the attribute bean here, while JoinTableCardinalityAction
                // reads it from the form's owner value model.
                if (attributeItem.isOwner()) {
                    panel.disableJoinTableFields();
                    panel.enableJoinTableFields();
                    // The new JoinTable is set after the fields are re-enabled, the reverse of the
                    // order in JoinTableCardinalityAction.
                    panel.setJoinTable(new JoinTable());
                    panel.generateJoinTableNames();
                } else {
                    panel.disableJoinTableFields();
                    panel.setJoinTable(JoinTable.NULL_ANNOTATION);
                }
            }

        }
    }
}
