package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.ui.common.PropertyAction;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;

/**
     * Action for connecting cardinality and related join table
     */
    class AttributePropertiesPanel$JoinTableCardinalityAction implements PropertyAction {

        final AttributePropertiesPanel panel;

        AttributePropertiesPanel$JoinTableCardinalityAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void fire(Property property) {
            EntityAttribute$Cardinality cardinality = (EntityAttribute$Cardinality) panel.props.getField("cardinality").getValue();
            // The owner field must hold a non-null Boolean, since unboxing null throws
            // NullPointerException.
            boolean owner = (Boolean) panel.props.getField("owner").getValue();
            EntityAttribute attribute = (EntityAttribute) panel.attributeItem.getBean();

            // Attributes that are not models are left untouched, including the join table fields.
            if (!(attribute instanceof EntityAttributeModel)) return;

            if (EntityAttribute$Cardinality.MANY_TO_MANY == cardinality) {
                // Only the owning side of a many-to-many gets a fresh join table; the inverse side
                // gets the null annotation.
                if (owner) {
                    ((EntityAttributeModel) attribute).setJoinTable(new JoinTable());
                    panel.disableJoinTableFields();
                    panel.enableJoinTableFields();
                    // Names are generated only after the join table fields have been re-enabled.
                    panel.generateJoinTableNames();
                } else {
                    ((EntityAttributeModel) attribute).setJoinTable(JoinTable.NULL_ANNOTATION);
                }
            } else {
                ((EntityAttributeModel) attribute).setJoinTable(JoinTable.NULL_ANNOTATION);
                panel.disableJoinTableFields();

                // For any other cardinality the item's joinTable property is reset too, alongside
                // the bean.
                FormHelper.setPropertyValue(
                        panel.attributeItem.getItemProperty("joinTable"),
                        JoinTable.NULL_ANNOTATION
                );
            }
        }
    }
