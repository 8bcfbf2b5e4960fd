package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.ui.app.InformationDialog;
import com.telsaria.studio.ui.common.PropertyAction;
import com.vaadin.data.Property;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Rejects unique on soft-delete entities when the main database is MySQL. It unticks the box and
 * shows a dialog with a link to the MySQL notes.
 */
class AttributePropertiesPanel$UniqueChangeAction implements PropertyAction {

        final AttributePropertiesPanel panel;

        AttributePropertiesPanel$UniqueChangeAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void fire(Property property) {
            // The value must be non-null, because unboxing null throws NullPointerException.
            boolean checked = (Boolean) property.getValue();
            if (checked && panel.entity.isSoftDelete() &&
                    panel.studioProject.getMainDbProperties().getType() == DbType.MYSQL) {
                panel.props.getField("unique").setValue(false);

                // The docs version is major.minor of the base projects version: for example
                // "6.10.3" and "6.10-SNAPSHOT" both give "6.10". Fewer than two parts gives
                // "latest".
                Pattern compile = Pattern.compile("[\\.-]");
                String[] split = compile.split(panel.studioProject.getBaseProjectsGroup().getVersion());
                String version = split.length < 2 ? "latest" : split[0] + "." + split[1];
                String docsUrl = StudioUtils.getDocumentationUrl(panel.project, "manual", version, Locale.ENGLISH)
                        + "db_mysql_features.html";
                InformationDialog.show(EntityResourceBundle.message("AttributePropertiesPanel.mysqlUnique.caption"),
                        EntityResourceBundle.message("AttributePropertiesPanel.mysqlUnique.msg", docsUrl));
            }
        }
    }
