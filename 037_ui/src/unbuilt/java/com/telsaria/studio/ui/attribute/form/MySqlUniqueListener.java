/*
 * When unique is switched on for a soft-delete entity and the project's main database is MySQL,
 * switches it back off and shows a dialog linking to the manual's MySQL features page. The manual
 * version is taken from the first two parts of the platform version.
 */
package com.telsaria.studio.ui.attribute.form;

import com.telsaria.studio.common.DocumentationUrls;
import com.telsaria.studio.common.ReleaseSelector;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.ui.app.MessageDialogs;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

import java.util.regex.Pattern;

class MySqlUniqueListener implements PropertyChangeHandler {

    final AttributePropertiesPanel panel;

    MySqlUniqueListener(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        boolean show = (boolean) property.getValue();

        if (show && panel.config.isSoftDelete() && panel.project.getMainDbProperties().getType() == DbType.MYSQL) {
            panel.bindingForm.getField("unique").setValue(false);

            String version = panel.project.getBaseProjectsGroup().getPlatformVersion();
            // The version is split on dots and hyphens, so a value like "a.b-c" gives "a.b", and a
            // value with no separator gives "latest".
            String[] split = Pattern.compile("[\\.-]").split(version);
            String validVersion;
            if (split.length < 2)
                validVersion = "latest";
            else
                validVersion = split[0] + "." + split[1];

            // The release from the ReleaseSelector bean is passed, along with the version, to
            // build the base documentation URL.
            ReleaseSelector legacyReleaseSelector = panel.app.getBean(ReleaseSelector.class);

            String url = DocumentationUrls.getBaseUrl(panel.project, "manual", validVersion,
                    legacyReleaseSelector.getRelease()) + "db_mysql_features.html";
            MessageDialogs.show(panel.messages, panel.messages.getMessage("AttributePropertiesPanel.mysqlUnique.caption"),
                    panel.messages.getMessage("AttributePropertiesPanel.mysqlUnique.msg", new Object[]{url}));
        }
    }
}
