/*
 * Keeps the owner, mappedBy and join-table fields in line with the current cardinality.
 * MANY_TO_ONE only refreshes the mappedBy choices, and cardinalities other than MANY_TO_MANY stop
 * there. For MANY_TO_MANY the owner flag picks the branch. A non-owning side drops its join table
 * and must name mappedBy. An owning side gets join-table fields and loses mappedBy.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.ui.common.PropertyChangeListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Field;

class CardinalityChangeListener implements PropertyChangeListener {
    final AttributePropertiesPanel panel;

    CardinalityChangeListener(AttributePropertiesPanel attributePropertiesPanel) {
        panel = attributePropertiesPanel;
    }

    @Override
    public void propertyChange(Property property) {
        if (!panel.attributeForm.getField("owner").isVisible()) return;
        Cardinality cardinality = (Cardinality) panel.attributeItem.getItemProperty("cardinality").getValue();
        AttributeType type = (AttributeType) ((AbstractSelect) panel.attributeForm.getField("type")).getValue();
        if (cardinality == Cardinality.MANY_TO_ONE)
            panel.updateMappedBy(type, panel.attributeForm);
        if (cardinality != Cardinality.MANY_TO_MANY)
            return;
        // The owner property must hold a Boolean at this point, because it is unboxed directly.
        boolean hasOwner = (Boolean) panel.attributeItem.getItemProperty("owner").getValue();
        Field mappedByField = panel.attributeForm.getField("mappedBy");
        if (!hasOwner) {
            // The join table is cleared to the shared EMPTY instance. mappedBy becomes mandatory,
            // and its choices are recomputed for the target type before its value is read below.
            panel.clearJoinTableFields();
            ((Attribute) panel.attributeItem.getBean()).setJoinTable(JoinTable.EMPTY);
            panel.attributeForm.setFieldEnabled(mappedByField, true);
            mappedByField.setRequired(true);
            panel.updateMappedBy(type, panel.attributeForm);
            String mappedBy = (String) mappedByField.getValue();
            if (mappedBy != null) {
                // The cast assumes a MANY_TO_MANY target type is an EntityModel. The warning fires
                // when the attribute named in mappedBy is not an owner either, so neither side
                // owns the relation.
                Attribute attribute = ((EntityModel) type).getAttribute(mappedBy);
                String attrName = (String) panel.attributeForm.getField("name").getValue();

                if (attribute != null && !attribute.isOwner())
                    panel.app.showMessage("WARNING", String.format(panel.messages.getMessage("AttributePropertiesPanel.warningMappedBy"), attrName));
            }
        } else {
            panel.enableJoinTableFields();
            // The join table counts as unset when the name field is null or holds the literal text
            // NULL. Only then is a fresh JoinTable attached and the fields refilled, so an
            // existing name survives.
            if (panel.attributeForm.getField("joinTable.name").getValue() == null
                    || "NULL".equals(panel.attributeForm.getField("joinTable.name").getValue())) {
                ((Attribute) panel.attributeItem.getBean()).setJoinTable(new JoinTable());
                panel.updateJoinTableFields();
            }
            // The owning side takes no mappedBy, so the field is disabled, made optional and
            // cleared.
            panel.attributeForm.setFieldEnabled(mappedByField, false);
            mappedByField.setRequired(false);
            FormHelper.setPropertyValue(mappedByField, null);
        }
    }

}
