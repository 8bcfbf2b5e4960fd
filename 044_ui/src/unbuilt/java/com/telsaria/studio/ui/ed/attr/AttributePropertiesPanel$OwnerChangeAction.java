package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.common.PropertyAction;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class AttributePropertiesPanel$OwnerChangeAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$OwnerChangeAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(Property ds) {
        // A hidden owner field means ownership is not editable, so nothing is adjusted.
        if (!panel.props.getField("owner").isVisible()) {
            return;
        }
        Cardinality cardinality = (Cardinality) panel.attributeItem.getItemProperty("cardinality").getValue();
        Datatype type = (Datatype) ((LookupPickerField) panel.props.getField("type")).getValue();

        // ONE_TO_ONE only refreshes the mappedBy options. The MANY_TO_MANY check below then ends
        // the method.
        if (cardinality == Cardinality.ONE_TO_ONE) {
            panel.initMappedBy(type, panel.props);
        }

        if (cardinality != Cardinality.MANY_TO_MANY) return;
        Boolean owner = (Boolean) panel.attributeItem.getItemProperty("owner").getValue();

        Field mappedBy = panel.props.getField("mappedBy");
        EntityAttribute attribute = panel.attributeItem.getBean();
        // Non-owner side: the join table is dropped, and mappedBy becomes visible and required.
        // Its options are refreshed for the selected type.
        if (!owner) {
            panel.disableJoinTableFields();
            if (attribute instanceof EntityAttributeModel) {
                ((EntityAttributeModel) attribute).setJoinTable(JoinTable.NULL_ANNOTATION);
            }
            panel.props.setVisibleField(mappedBy, true);

            mappedBy.setRequired(true);

            panel.initMappedBy(type, panel.props);

            // warn if the mapped-by attribute on the other side is not an owner too
            String mappedByPropertyName = (String) mappedBy.getValue();
            // Warns when the attribute named by mappedBy is itself not an owner, since then
            // neither side owns the relation.
            if (mappedByPropertyName != null) {
                Entity entity = (Entity) type;
                EntityAttribute propertyByName = entity.getAttributeEx(mappedByPropertyName);
                String relatedPropName = (String) panel.props.getField("name").getValue();
                if (propertyByName != null && !propertyByName.isOwner()) {
                    CubaNotificationsManager.showNotification("WARNING", EntityResourceBundle.message(
                            "AttributePropertiesPanel.warningMappedBy", relatedPropName)
                    );
                }
            }
        } else {
            panel.enableJoinTableFields();
            // The join table is recreated and renamed only when the name field is empty or shows
            // "NULL". An existing name is kept.
            if (panel.props.getField("joinTable.name").getValue() == null || "NULL".equals(panel.props.getField("joinTable.name").getValue())) {
                if (attribute instanceof EntityAttributeModel) {
                    ((EntityAttributeModel) attribute).setJoinTable(new JoinTable());
                }
                panel.generateJoinTableNames();
            }
            // The owner side has no mappedBy, so it is hidden, made optional and cleared.
            panel.props.setVisibleField(mappedBy, false);
            mappedBy.setRequired(false);
            FormHelper.setPropertyValue(mappedBy, null);
        }
    }
}
