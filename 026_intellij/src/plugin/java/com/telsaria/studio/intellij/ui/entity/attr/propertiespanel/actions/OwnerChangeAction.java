/*
 * Reacts to a change of the owner flag on a relationship attribute by reshaping the form. For
 * one-to-one it refreshes the mappedBy choices. For many-to-many it switches between two layouts:
 * the owning side gets join-table fields, and the inverse side gets a mappedBy field. Cardinality,
 * type, owner and mappedBy are read from the shared AttributeForm. The AttributePropertiesPanel is
 * told which fields to enable or disable, and the join table is written onto the
 * EntityAttributeBean.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;

import static com.telsaria.studio.backend.msg.EntityResourceBundle.message;

public class OwnerChangeAction implements PropertyAction {
    private final Project project;
    private final AttributePropertiesPanel panel;
    private final AttributeForm props;
    private final EntityAttributeBean attributeItem;

    public OwnerChangeAction(Project project, AttributePropertiesPanel panel, AttributeForm props, EntityAttributeBean attributeItem) {
        this.project = project;
        this.panel = panel;
        this.props = props;
        this.attributeItem = attributeItem;
    }

    @Override
    public void fire(String propertyId) {
        // Stops at once while the owner field is hidden, so the form is left untouched for
        // attributes where ownership is not shown.
        if (!props.getFieldNN("owner").isVisible())
            return;

        EntityAttribute.Cardinality cardinality = props.getPropertyValue("cardinality");
        // For many-to-many the type is later cast to Entity when a mappedBy name is present, so it
        // is expected to be an entity there.
        Datatype type = props.getPropertyValue("type");

        if (cardinality == EntityAttribute.Cardinality.ONE_TO_ONE) {
            panel.initMappedBy(type, props);
        }

        if (cardinality == EntityAttribute.Cardinality.MANY_TO_MANY) {
            // Inverse side: the join-table fields are disabled and the bean gets the
            // NULL_ANNOTATION placeholder. mappedBy is made visible before its choices are filled.
            if (!(boolean) props.getPropertyValue("owner")) {
                panel.disableJoinTableFields();
                attributeItem.setJoinTable(JoinTable.NULL_ANNOTATION);
                props.setVisibleField("mappedBy", true);
                panel.initMappedBy(type, props);

                // Read after initMappedBy, so this sees whatever value the refreshed choices left
                // selected.
                String mappedBy = props.getPropertyValue("mappedBy");
                if (mappedBy != null) {
                    EntityAttribute attributeEx = ((Entity) type).getAttributeEx(mappedBy);
                    String name = props.getPropertyValue("name");
                    // Warns when the chosen counterpart is itself not an owner, so neither end of
                    // the many-to-many would be the owning side. A counterpart that is not found
                    // gives no warning.
                    if (attributeEx != null && !attributeEx.isOwner()) {
                        CubaNotificationsManager.showNotification(
                                message("AttributePropertiesPanel.warning.caption"),
                                message("AttributePropertiesPanel.warningMappedBy", name),
                                NotificationType.WARNING,
                                project);
                    }
                }
            } else {
                panel.enableJoinTableFields();
                // Owning side: a new JoinTable and generated names are created only when the name
                // is null or the literal text NULL, so a join table name the user already set is
                // kept.
                if (props.getPropertyValue("joinTableName") == null
                        || "NULL".equals(props.getPropertyValue("joinTableName"))
                        ) {
                    attributeItem.setJoinTable(new JoinTable());
                    panel.generateJoinTableNames();
                }
                // An owning side does not use mappedBy, so the field is hidden and its value
                // cleared.
                props.setVisibleField("mappedBy", false);
                props.setPropertyValue("mappedBy", null);
            }
        }

    }
}
