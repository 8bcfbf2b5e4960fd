/*
 * Turns the unique flag back off when it is set on a soft-delete entity whose project's main
 * database type is MYSQL. It then shows a warning that points to the manual's database-features
 * page.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.AppSettings;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.ui.app.Dialogs;
import com.telsaria.studio.ui.common.PropertyListener;
import com.vaadin.data.Property;

import java.util.regex.Pattern;

class MysqlUniqueListener implements PropertyListener {

    final AttributePropertiesPanel panel;

    MysqlUniqueListener(AttributePropertiesPanel attributePropertiesPanel) {
        panel = attributePropertiesPanel;
    }

    @Override
    public void propertyChanged(Property property) {
        // The cast unboxes, so the property must hold a non-null Boolean.
        boolean newValue = (boolean) property.getValue();
        if (newValue && panel.entity.isSoftDelete()
                && panel.project.getMainDbProperties().getType() == DbType.MYSQL) {
            panel.attributeForm.getField("unique").setValue(false);
            // The platform version is split at dots or hyphens, and the first two parts form the
            // doc version, so "7.2.5" gives "7.2". A version with fewer than two parts, such as
            // "7", falls back to "latest".
            String[] parts = Pattern.compile("[\\.-]").split(panel.project.getBaseProjectsGroup().getPlatformVersion());
            String docVersion = parts.length < 2 ? "latest" : parts[0] + "." + parts[1];
            AppSettings app = panel.app.getBean(AppSettings.class);
            String dbFeaturesUrl =
                    CaptionFormatter.getDocUrl(panel.project, "manual", docVersion, app.getDocsVersion()) + "db_mysql_features.html";
            Dialogs.showWarning(
                    panel.messages,
                    panel.messages.getMessage("AttributePropertiesPanel.mysqlUnique.caption"),
                    panel.messages.getMessage("AttributePropertiesPanel.mysqlUnique.msg", new Object[]{dbFeaturesUrl})
            );
        }
    }
}
