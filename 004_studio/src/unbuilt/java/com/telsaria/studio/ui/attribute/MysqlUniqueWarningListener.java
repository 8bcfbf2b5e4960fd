/*
 * Reacts when unique is switched on for an attribute of a soft-delete entity whose main database
 * type is DbType.MYSQL. It switches the unique field back off and shows a dialog. The dialog's
 * message carries a documentation link built from the platform version and the IDE language.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;

import com.telsaria.studio.common.DocUrlBuilder;
import com.telsaria.studio.common.IdeInfo;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.ui.app.Dialogs;
import com.telsaria.studio.ui.common.PropertyListener;
import com.vaadin.data.Property;

import java.util.regex.Pattern;

class MysqlUniqueWarningListener implements PropertyListener {

    final AttributePropertiesPanel $host;

    MysqlUniqueWarningListener(AttributePropertiesPanel panel) {
        this.$host = panel;
    }

    @Override
    public void propertyChanged(Property property) {
        Boolean unique = (Boolean) property.getValue();
        if (unique && $host.entity.isSoftDelete()
                && $host.metadata.getMainDbProperties().getType() == DbType.MYSQL) {
            Property uniqueProperty = $host.attributeForm.getField("unique");
            uniqueProperty.setValue(false);

            // The version is split on dots and hyphens. A value shaped like A.B.C or A.B-C gives
            // three parts and the version A.B, while a value with no separator gives one part and
            // falls back to "latest".
            String[] parts = Pattern.compile("[\\.-]").split($host.metadata.getBaseProjectsGroup().getPlatformVersion());
            String version;
            if (parts.length < 2)
                version = "latest";
            else
                version = parts[0] + "." + parts[1];
            IdeInfo ideInfo = $host.app.getService(IdeInfo.class);
            // The page name is appended to the manual's base URL for that version and language.
            String urlStr = DocUrlBuilder.build($host.metadata, "manual", version, ideInfo.getLanguage()) + "db_mysql_features.html";
            Dialogs.showMessage($host.messages, $host.messages.getMessage("AttributePropertiesPanel.mysqlUnique.caption"),
                    $host.messages.format("AttributePropertiesPanel.mysqlUnique.msg", new Object[]{urlStr}));
        }
    }
}
