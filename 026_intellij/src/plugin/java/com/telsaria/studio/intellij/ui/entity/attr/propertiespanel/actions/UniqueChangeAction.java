/*
 * Blocks the unique flag for soft-delete entities when the project's main database type is a
 * MysqlType. In that case, turning unique on sets it straight back to false and shows a warning.
 * The warning links to a page of the project's English manual. Turning unique off, or any other
 * entity or database type, leaves the value alone.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.dbtype.MysqlType;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;

import java.util.Locale;

import static com.telsaria.studio.backend.msg.EntityResourceBundle.message;

public class UniqueChangeAction implements PropertyAction {
    private final Project project;
    private final StudioProject studioProject;
    private final EntityModel entity;
    private final AttributeForm props;

    public UniqueChangeAction(Project project, EntityModel entity, AttributeForm props) {
        this.project = project;
        // The StudioProject is looked up once at construction and reused on every fire.
        this.studioProject = StudioProject.getInstance(project);
        this.entity = entity;
        this.props = props;
    }

    @Override
    public void fire(String propertyId) {
        // Unboxed, so the fired property must hold a non-null Boolean.
        boolean unique = props.getPropertyValue(propertyId);
        if (unique) {
            if (entity.isSoftDelete()
                    && studioProject.getMainDbProperties().getType() instanceof MysqlType) {
                // Writes to the unique property by name rather than through propertyId, so the
                // reset always targets the unique field.
                props.setPropertyValue("unique", false);
                String localeLinkPrefix = StudioUtils.getDocumentationUrl(project, "manual", Locale.ENGLISH);
                CubaNotificationsManager.showNotification(
                        message("AttributePropertiesPanel.warning.caption"),
                        message("AttributePropertiesPanel.mysqlUnique.msg", localeLinkPrefix + "db_mysql_features.html"),
                        NotificationType.WARNING,
                        project
                );
            }
        }
    }
}
