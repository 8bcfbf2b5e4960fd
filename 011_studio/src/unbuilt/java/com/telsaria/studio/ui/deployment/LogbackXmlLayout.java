/*
 * Manages etc/logback.xml in the project. Generation copies conf/logback.xml from the project's
 * tomcat directory when that path is known and the file exists, rewriting ${catalina.base} to
 * ${app.home}. Otherwise it renders the deployment/logback.xml template with no properties. The
 * result overwrites the project file and the field is reset to the default path.
 */
package com.telsaria.studio.ui.deployment;

import com.telsaria.studio.ui.pm.clouddeployment.UberJarDeploymentPropertiesPanel;

import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class LogbackXmlLayout extends AbstractFileSettingsLayout {

    private static final String LOGBACK_FILE_NAME = "logback.xml";
    private static final String LOGBACK_PATH = "etc/" + LOGBACK_FILE_NAME;

    public LogbackXmlLayout(App app, Project project, Messages messages) {
        super(app, project, messages);
        setCaption(messages.getMessage("UberJarDeploymentPropertiesPanel.logbackXml"));
    }

    @Override
    protected String getRelativePath() {
        return LOGBACK_PATH;
    }

    @Override
    protected String getDisplayName() {
        return LOGBACK_FILE_NAME;
    }

    @Override
    protected void generateFile() {
        String logbackContent = null;
        // use logback.xml from tomcat directory if it exists
        String tomcatPath = project.getTomcatPath();
        // The literal "<unknown>" is compared first, so Paths.get only runs on a real directory
        // path.
        if (!"<unknown>".equals(tomcatPath)) {
            Path tomcatLogbackFile = Paths.get(tomcatPath).resolve(Paths.get("conf", LOGBACK_FILE_NAME));
            if (Files.exists(tomcatLogbackFile)) {
                // For example, ${catalina.base}/logs becomes ${app.home}/logs; every occurrence is
                // replaced.
                logbackContent = FileUtils2.readFile(tomcatLogbackFile)
                        // replace tomcat log home prop to app log home prop
                        .replace("${catalina.base}", "${app.home}");
            }
        }
        // use default logback.xml if tomcat logback doesn't exist
        if (logbackContent == null) {
            // The template is given an empty property map.
            Map<String, Object> properties = new HashMap<>();

            logbackContent = deploymentService.processTemplate("deployment/logback.xml", properties);
        }

        fileService.writeFile(Paths.get(project.getPath(), LOGBACK_PATH), logbackContent);

        // Uses the web.xml-created message key, with the logback path as its argument.
        app.showTrayNotification(messages.format("CloudDeploymentPropertiesPage.defaultWebXmlCreated",
                new Object[]{LOGBACK_PATH}));
        // Resets the field right after writing, since no dialog follows here, unlike the context
        // file layout.
        resetToDefault();
    }
}
