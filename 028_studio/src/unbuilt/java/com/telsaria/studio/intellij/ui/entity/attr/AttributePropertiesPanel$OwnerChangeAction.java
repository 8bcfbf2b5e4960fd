/*
 * Applies a change of the owner checkbox to the relation fields, but only while that field is
 * visible. One-to-one just refreshes the mappedBy choices. Many-to-many switches sides. On the
 * owning side the join-table fields are enabled, a join table is generated when none exists, and
 * mappedBy is hidden and cleared. On the inverse side the join table is dropped and mappedBy is
 * shown. A warning appears when the chosen opposite attribute is not an owner either.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.notification.NotificationType;

class AttributePropertiesPanel$OwnerChangeAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$OwnerChangeAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(String targetPropertyId) {
        if (!panel.props.getField("owner").isVisible()) {
            return;
        }
        EntityAttribute$Cardinality cardinality = (EntityAttribute$Cardinality) panel.props.getPropertyValue("cardinality");
        Datatype relatedEntity = (Datatype) panel.props.getPropertyValue("type");
        if (cardinality == EntityAttribute$Cardinality.ONE_TO_ONE) {
            panel.initMappedBy(relatedEntity, panel.props);
        }

        if (cardinality != EntityAttribute$Cardinality.MANY_TO_MANY) {
            return;
        }

        // The owner value is unboxed, so it must be non-null at this point.
        if (!(Boolean) panel.props.getPropertyValue("owner")) {
            panel.disableJoinTableFields();
            // The inverse side keeps no join table, so the placeholder annotation replaces it
            // before mappedBy is shown and refilled.
            panel.attributeItem.setJoinTable(JoinTable.NULL_ANNOTATION);

            panel.props.setVisibleField("mappedBy", true);
            panel.initMappedBy(relatedEntity, panel.props);

            String mappedBy = (String) panel.props.getPropertyValue("mappedBy");
            if (mappedBy != null) {
                // The cast assumes a many-to-many type is an Entity. getAttributeEx then looks up
                // the attribute named by mappedBy on it.
                EntityAttribute attr = ((Entity) relatedEntity).getAttributeEx(mappedBy);
                String attributeName = ((String) panel.props.getPropertyValue("name"));
                // If the opposite attribute exists and is not an owner either, a project warning
                // naming this attribute is shown.
                if (attr != null && !attr.isOwner()) {
                    CubaNotificationsManager.showNotification(
                            EntityResourceBundle.message("AttributePropertiesPanel.warning.caption", new Object[0]),
                            EntityResourceBundle.message("AttributePropertiesPanel.warningMappedBy", new Object[]{attributeName}),
                            NotificationType.WARNING, panel.project);
                }
            }
        } else {
            panel.enableJoinTableFields();
            // A fresh join table with generated names is created only when the name is null or the
            // literal "NULL". An existing join table name survives switching the owner flag on
            // again.
            if (panel.props.getPropertyValue("joinTableName") == null ||
                    "NULL".equals(panel.props.getPropertyValue("joinTableName"))) {
                panel.attributeItem.setJoinTable(new JoinTable());
                panel.generateJoinTableNames();
            }
            panel.props.setVisibleField("mappedBy", false);
            // mappedBy is cleared as well as hidden, so the owning side never keeps a stale
            // inverse reference.
            panel.props.setPropertyValue("mappedBy", null);
        }
    }
}
