/*
 * On a property change, re-applies the cardinality-dependent state of the attribute panel, and
 * does nothing while the owner field is hidden. For ONE_TO_MANY it refreshes the mappedBy options.
 * For MANY_TO_MANY it switches between two layouts: the non-owner layout, with the join table
 * cleared and mappedBy shown and required, and the owner layout, with join table fields enabled
 * and mappedBy hidden and emptied.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.ui.common.PropertyListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Field;

class CardinalityChangeListener implements PropertyListener {

    final AttributePropertiesPanel $host;

    CardinalityChangeListener(AttributePropertiesPanel panel) {
        $host = panel;
    }

    @Override
    public void propertyChanged(Property property) {
        if (!$host.attributeForm.getField("owner").isVisible())
            return;

        Cardinality cardinality = (Cardinality) $host.beanItem.getItemProperty("cardinality").getValue();
        AttributeType typeName = (AttributeType) ((AbstractSelect) $host.attributeForm.getField("type")).getValue();
        if (cardinality == Cardinality.ONE_TO_MANY) {
            $host.updateMappedByOptions(typeName, $host.attributeForm);
        }
        if (cardinality != Cardinality.MANY_TO_MANY) {
            return;
        }
        Property ownerProperty = $host.beanItem.getItemProperty("owner");
        // The owner value is unboxed directly, so it must be non-null whenever the cardinality is
        // MANY_TO_MANY.
        boolean isOwner = (Boolean) ownerProperty.getValue();
        Field mappedField = $host.attributeForm.getField("mappedBy");
        if (!isOwner) {
            // On the non-owning side, the join table fields are cleared and the bean gets
            // JoinTable.EMPTY, since the relation is named by mappedBy, an attribute of the
            // selected type.
            $host.clearJoinTableFields();
            ((Attribute) $host.beanItem.getBean()).setJoinTable(JoinTable.EMPTY);
            $host.attributeForm.setFieldVisible(mappedField, true);
            mappedField.setRequired(true);
            $host.updateMappedByOptions(typeName, $host.attributeForm);

            String mappedBy = (String) mappedField.getValue();
            if (mappedBy != null) {
                // The cast assumes the chosen type is an Entity whenever a mappedBy value is set.
                Entity classModel = (Entity) typeName;
                Attribute inverseAttribute = classModel.getAttribute(mappedBy);
                String attributeName = (String) $host.attributeForm.getField("name").getValue();
                // Only a warning is shown, with no value changed, when the named inverse attribute
                // is not the owner either.
                if (inverseAttribute != null && !inverseAttribute.isOwner()) {
                    $host.app.showNotification("WARNING", String.format($host.messages.getMessage("AttributePropertiesPanel.warningMappedBy"), attributeName));
                }
            }
        } else {
            $host.enableJoinTableFields();
            // A new JoinTable is created only when the name is null or the text "NULL"; an
            // existing named join table is kept.
            if ($host.attributeForm.getField("joinTable.name").getValue() == null ||
                    "NULL".equals($host.attributeForm.getField("joinTable.name").getValue())) {
                ((Attribute) $host.beanItem.getBean()).setJoinTable(new JoinTable());
                $host.updateJoinTableFields();
            }
            $host.attributeForm.setFieldVisible(mappedField, false);
            mappedField.setRequired(false);
            FormHelper.setPropertyValue(mappedField, null);
        }
    }
}
