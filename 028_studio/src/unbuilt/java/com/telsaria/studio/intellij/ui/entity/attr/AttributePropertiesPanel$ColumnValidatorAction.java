/*
 * Checks the column name entered for the attribute being edited against the columns the entity
 * already uses, and shows a warning notification in the panel's project for each clash it finds.
 * It reads the panel's shared props, entity and attributeItem, and compares the name in four
 * passes: the discriminator column, the entity's own attributes, its inherited attributes and its
 * embedded attributes. The checks only warn and never block or change anything. One name can
 * therefore raise several notifications in a single call.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.notification.NotificationType;

import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

class AttributePropertiesPanel$ColumnValidatorAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$ColumnValidatorAction(AttributePropertiesPanel attributePropertiesPanel) {
        this.panel = attributePropertiesPanel;
    }

    @Override
    public void fire(String propertyId) {
        // Returns early on null, empty or whitespace-only names, so clearing the column field
        // raises no warnings at all.
        String columnName = (String) panel.props.getPropertyValue("column");
        if (StringUtils.isBlank(columnName)) {
            return;
        }
        // The fully qualified entity name fills the second placeholder of every message, and the
        // column name fills the first.
        String entityName = panel.entity.getFqn();

        // selected column is equal to a discriminator column
        if (ObjectUtils.equals(columnName, panel.entity.getDiscriminatorColumnName())) {
            CubaNotificationsManager.showNotification(
                    EntityResourceBundle.message("AttributePropertiesPanel.warning.caption"),
                    EntityResourceBundle.message("ExistingColumnNameValidator.attributeNameEqualsDiscriminatorColumn", columnName, entityName),
                    NotificationType.WARNING, panel.project);

        }

        // selected column is equal to one of column names of entity attributes except including attribute
        for (EntityAttribute attribute : panel.entity.getAttributes()) {
            // Skips the attribute being edited by identity, so its own current column never counts
            // as a clash, while an equal but distinct object would still be compared.
            if (attribute == panel.attributeItem.getItem()) {
                continue;
            }

            // ObjectUtils.equals treats two nulls as equal, but columnName is non-blank here, so
            // attributes without a column never match.
            if (ObjectUtils.equals(columnName, attribute.getColumn())) {
                CubaNotificationsManager.showNotification(
                        EntityResourceBundle.message("AttributePropertiesPanel.warning.caption"),
                        EntityResourceBundle.message("ExistingColumnNameValidator.errorMessageNamed", columnName, entityName),
                        NotificationType.WARNING, panel.project);

            }
        }

        // selected column is equal to one of column names of inherited entity attributes
        for (EntityAttribute attribute : panel.entity.getInheritedAttributes()) {
            // Inherited attributes are not filtered against the edited attribute, so every match
            // here warns.
            if (ObjectUtils.equals(columnName, attribute.getColumn())) {
                CubaNotificationsManager.showNotification(
                        EntityResourceBundle.message("AttributePropertiesPanel.warning.caption"),
                        EntityResourceBundle.message("ExistingColumnNameValidator.errorMessageInherited", columnName, entityName),
                        NotificationType.WARNING, panel.project);

            }
        }

        // selected column is equal to one of column names of embedded entity attributes
        Map<String, EntityAttribute> embeddedAttributes =
                EntityDesignHelper.fetchEmbeddedAttributes(panel.entity);
        // Only the map's values are compared; its keys play no part in the check.
        for (EntityAttribute attribute : embeddedAttributes.values()) {
            if (ObjectUtils.equals(columnName, attribute.getColumn())) {
                CubaNotificationsManager.showNotification(
                        EntityResourceBundle.message("AttributePropertiesPanel.warning.caption"),
                        EntityResourceBundle.message("ExistingColumnNameValidator.errorMessageEmbedded", columnName, entityName),
                        NotificationType.WARNING, panel.project);


            }
        }
    }
}
