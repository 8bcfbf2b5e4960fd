/*
 * Warns when the attribute's column name is already used elsewhere in the entity. It checks four
 * sources in turn: the discriminator column, the entity's other own attributes, inherited
 * attributes and attributes of embedded types. Each match shows a separate IDE warning
 * notification. Nothing is blocked or changed, and the checks do not stop each other, so one name
 * can raise several warnings.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Objects;

public class ColumnValidatorAction implements PropertyAction {
    private final Project project;
    private final AttributeForm props;
    private final EntityModel entity;
    private final EntityAttributeBean attributeItem;

    public ColumnValidatorAction(Project project, AttributeForm props, EntityModel entity,
                                 EntityAttributeBean attributeItem) {
        this.project = project;
        this.props = props;
        this.entity = entity;
        this.attributeItem = attributeItem;
    }

    @Override
    public void fire(String changedPropertyId) {
        // The value is always read from "column", whatever property fired, so this action can be
        // attached to any property.
        String columnName = (String) props.getPropertyValue("column");
        // Blank or null names are not checked.
        if (StringUtil.isEmptyOrSpaces(columnName)) return;
        String entityFqn = entity.getFqn();
        if (Objects.equals(columnName, entity.getDiscriminatorColumnName())) {
            CubaNotificationsManager.showNotification(EntityResourceBundle.message("AttributePropertiesPanel.warning.caption"),
                    EntityResourceBundle.message("ExistingColumnNameValidator.attributeNameEqualsDiscriminatorColumn",
                            columnName, entityFqn),
                    NotificationType.WARNING, project);
        }
        for (EntityAttribute attribute : entity.getAttributes()) {
            // The edited attribute is excluded by reference, so its own column does not count as a
            // clash. Every other match produces its own warning.
            if (attribute != attributeItem.getItem() && Objects.equals(columnName, attribute.getColumn())) {
                CubaNotificationsManager.showNotification(EntityResourceBundle.message("AttributePropertiesPanel.warning.caption"),
                        EntityResourceBundle.message("ExistingColumnNameValidator.errorMessageNamed",
                                columnName, entityFqn),
                        NotificationType.WARNING, project);
            }
        }

        // Inherited attributes are checked without excluding anything.
        for (EntityAttribute attribute : entity.getInheritedAttributes()) {
            if (Objects.equals(columnName, attribute.getColumn())) {
                CubaNotificationsManager.showNotification(EntityResourceBundle.message("AttributePropertiesPanel.warning.caption"),
                        EntityResourceBundle.message("ExistingColumnNameValidator.errorMessageInherited",
                                columnName, entityFqn),
                        NotificationType.WARNING, project);
            }
        }

        // The embedded attributes come from the values of the map the helper builds for this
        // entity.
        for (EntityAttribute attribute : EntityDesignHelper.fetchEmbeddedAttributes(entity).values()) {
            if (Objects.equals(columnName, attribute.getColumn())) {
                CubaNotificationsManager.showNotification(EntityResourceBundle.message("AttributePropertiesPanel.warning.caption"),
                        EntityResourceBundle.message("ExistingColumnNameValidator.errorMessageEmbedded",
                                columnName, entityFqn),
                        NotificationType.WARNING, project);
            }
        }
    }
}
