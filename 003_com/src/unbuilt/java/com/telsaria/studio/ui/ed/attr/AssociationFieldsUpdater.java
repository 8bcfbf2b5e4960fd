/*
 * Updates the association fields of the attribute form, but only while the owner field is visible.
 * ONE_TO_ONE refreshes the mappedBy choices for the selected type. MANY_TO_MANY switches between
 * two setups: a non-owner drops its join table and must name a mappedBy attribute, while an owner
 * gets a join table and has mappedBy hidden and cleared. Other cardinalities change nothing.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.annotation.JoinTable;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class AssociationFieldsUpdater implements PropertyChangeHandler {
    final AttributePropertiesPanel panel;

    AssociationFieldsUpdater(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        if (!panel.props.getField("owner").isVisible()) {
            return;
        }

        EntityAttribute.Cardinality newCardinality =
                (EntityAttribute.Cardinality) panel.attributeItem.getItemProperty("cardinality").getValue();
        DataType type = (DataType) ((LookupPickerField) panel.props.getField("type")).getValue();

        if (newCardinality == EntityAttribute.Cardinality.ONE_TO_ONE) {
            panel.updateMappedByField(type, panel.form);
        }

        if (newCardinality == EntityAttribute.Cardinality.MANY_TO_MANY) {
            // Unboxing throws NullPointerException if the owner property holds null.
            boolean isOwner = (Boolean) panel.attributeItem.getItemProperty("owner").getValue();
            Field mappedBy = panel.props.getField("mappedBy");
            if (!isOwner) {
                panel.updateJoinTableFields();
                ((EntityAttribute) panel.attributeItem.getBean()).setJoinTable(null);
                panel.props.setFieldVisible(mappedBy, true);
                mappedBy.setRequired(true);
                // mappedBy is refreshed after it is made visible and required, so its choices
                // match the selected type.
                panel.updateMappedByField(type, panel.form);

                String mappedByValue = (String) mappedBy.getValue();
                if (mappedByValue != null) {
                    // The cast throws ClassCastException if the selected type is not an Entity.
                    EntityAttribute attributeByName = ((Entity) type).findAttribute(mappedByValue);

                    String currentName = (String) panel.props.getField("name").getValue();
                    // Warns when the attribute named in mappedBy is itself not an owner, so both
                    // sides would be non-owners. The message is formatted with the current
                    // attribute name.
                    if (attributeByName != null && !attributeByName.isOwner()) {
                        panel.app.showNotification("WARNING", String.format(panel.msg.get(
                                "AttributePropertiesPanel.warningMappedBy"), currentName));
                    }
                }
            } else {
                panel.clearJoinTableFields();
                // A new JoinTable is created only when the name field is empty or holds the text
                // "NULL", so a name already entered is kept.
                if (panel.props.getField("joinTable.name").getValue() == null
                        || "NULL".equals(panel.props.getField("joinTable.name").getValue())) {
                    ((EntityAttribute) panel.attributeItem.getBean()).setJoinTable(new JoinTable());
                    panel.updateJoinTableNames();
                }
                panel.props.setFieldVisible(mappedBy, false);
                mappedBy.setRequired(false);
                // The owning side carries no mappedBy value, so any earlier value is removed.
                FormHelper.setPropertyValue(mappedBy, null);
            }
        }
    }
}
