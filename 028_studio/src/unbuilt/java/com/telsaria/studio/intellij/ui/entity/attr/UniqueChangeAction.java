/*
 * When a boolean attribute property is switched on for a soft-delete entity whose main database is
 * MySQL, forces the "unique" property back to false and shows a warning notification linking to
 * the MySQL features page of the manual.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.intellij.notification.NotificationType;

import java.util.Locale;

class UniqueChangeAction implements PropertyAction {

    final AttributePropertiesPanel panel;

    UniqueChangeAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(String propertyName) {
        // All three conditions must hold; otherwise the new value stays. Only "unique" is reset,
        // whichever property fired.
        if ((Boolean) panel.props.getPropertyValue(propertyName)
                && panel.entity.isSoftDelete()
                && panel.studioProject.getMainDbProperties().getType() == DbType.MYSQL) {
            panel.props.setPropertyValue("unique", false);
            // The link is the English manual base URL with the page name appended, passed into the
            // warning message.
            String docUrl = StudioUtils.getDocumentationUrl(panel.project, "manual", Locale.ENGLISH) + "db_mysql_features.html";
            CubaNotificationsManager.showNotification(
                    EntityResourceBundle.message("AttributePropertiesPanel.warning.caption"),
                    EntityResourceBundle.message("AttributePropertiesPanel.mysqlUnique.msg", docUrl),
                    NotificationType.WARNING,
                    panel.project);
        }
    }
}
