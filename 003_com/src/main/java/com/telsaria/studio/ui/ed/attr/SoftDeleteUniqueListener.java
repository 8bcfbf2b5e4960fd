/*
 * Reacts to a boolean property being switched on when the edited entity uses soft delete and the
 * project's main database is MySQL. In that case it resets the unique field to false and shows a
 * dialog that links to the MySQL features page of the manual for the project's platform version.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.ui.app.MessageDialog;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

import java.util.regex.Pattern;

class SoftDeleteUniqueListener implements PropertyChangeHandler {

    final AttributePropertiesPanel editor;

    SoftDeleteUniqueListener(AttributePropertiesPanel editor) {
        this.editor = editor;
    }

    @Override
    public void onValueChange(Property property) {
        // The value is unboxed directly, so the watched property must hold a non-null Boolean.
        if ((Boolean) property.getValue() && editor.entity.isSoftDelete()
                && editor.project.getMainDbProperties().getType() == DbType.MYSQL) {
            editor.props.getField("unique").setValue(false);

            // The version is split on dots and hyphens and only the first two parts are kept, so
            // "7.2.10-beta" gives "7.2". A version with fewer than two parts falls back to the
            // "latest" manual.
            String[] parts = Pattern.compile("[\\.-]").split(editor.project.getBaseProjectsGroup().getPlatformVersion());
            String version = "latest";
            if (parts.length >= 2) {
                version = parts[0] + "." + parts[1];
            }
            Config env = editor.app.getBean(Config.class);

            String docUrl = StudioUtils.getDocumentationUrl(editor.project, "manual", version, env.getLocale()) +
                    "db_mysql_features.html";

            MessageDialog.show(editor.msg, editor.msg.get("AttributePropertiesPanel.mysqlUnique.caption"),
                    editor.msg.format("AttributePropertiesPanel.mysqlUnique.msg", new Object[]{docUrl}));
        }
    }
}
