/*
 * Creates the core module's database context XML from a template when the user asks for one. The
 * constructor fixes the file name and path from the deployment type. generateFile shows a settings
 * dialog prefilled with the project's main database properties. Only on OK does it render the
 * template with the entered URL, user and password, save it through the base class and switch the
 * field to the default path; cancelling writes nothing.
 */
package com.telsaria.studio.intellij.ui.deployment;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.CdBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class CoreContextField extends AbstractCustomConfigField {

    enum Type {
        WAR,
        UBER_JAR
    }

    private final String customContextXmlName;
    private final String customContextXmlPath;
    private final Type type;
    private final StudioProject studioProject;
    private final TemplateEngine templateEngine;

    public CoreContextField(Project project, Type type) {
        super(project);
        this.type = type;
        this.studioProject = StudioProject.getInstance(project);
        this.templateEngine = TemplateEngine.getInstance();
        // WAR gives "war-context.xml" and UBER_JAR gives "jetty-env.xml"; the same name also
        // selects the template under "deployment/".
        this.customContextXmlName = type == Type.UBER_JAR ? "jetty-env.xml"
                : type.toString().toLowerCase() + "-context.xml";
        // The path is relative and is both returned by getFilePath and shown in the notification,
        // so they always agree.
        this.customContextXmlPath = "modules/core/web/META-INF/" + customContextXmlName;
    }

    @Override
    protected String getFilePath() {
        return customContextXmlPath;
    }

    @Override
    protected void generateFile() {
        ContextXmlSettingsDialog dialog = new ContextXmlSettingsDialog(project,
                studioProject.getMainDbProperties(), type);

        dialog.show();
        if (dialog.isOK()) {
            // The file is saved before setDefaultPath runs, so the field points at a file that
            // already exists.
            createDefaultContextXml(dialog.getDbUser(), dialog.getDbPassword(), dialog.getDbUrl());
            setDefaultPath();
        }
    }

    private void createDefaultContextXml(String user, String password, String url) {
        Map<String, Object> map = new HashMap<>(1);
        // Driver and type id come from the project settings; only URL, user and password come from
        // the dialog.
        map.put("project_dbProperties_type_driver", studioProject.getMainDbProperties().getDriver());
        // The URL, user and password go into XML, where characters such as '&' must be escaped.
        map.put("project_dbProperties_url", StringEscapeUtils.escapeXml(url));
        map.put("project_dbProperties_user", StringEscapeUtils.escapeXml(user));
        map.put("project_dbProperties_password", StringEscapeUtils.escapeXml(password));
        map.put("project_dbProperties_type_id", studioProject.getMainDbProperties().getType().getId());
        saveFile(templateEngine.processFile("deployment/" + customContextXmlName, map));
        CubaNotificationsManager.showNotification(CdBundle.message(
                "CloudDeploymentPropertiesPage.defaultContextXmlCreated", customContextXmlPath));
    }
}
