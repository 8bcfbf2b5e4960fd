/*
 * Writes a logback configuration to "etc/" plus the given file name. If the project knows its
 * Tomcat path and Tomcat's conf/logback.xml exists, that file is copied with its base directory
 * pointed at the app home. Otherwise a bundled template is rendered. Either way the result is
 * saved, a notification is shown and the default path is set.
 */
package com.telsaria.studio.intellij.ui.deployment;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.CdBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioFiles;
import com.intellij.openapi.project.Project;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public class LogbackConfigField extends AbstractCustomConfigField {

    private static final String LOGBACK_XML = "logback.xml";
    private static final String LOGBACK_XML_PATH = "etc/";

    private final String fileName;
    private StudioProject studioProject;
    private TemplateEngine templateEngine;
    private JTextField appHomeField;

    public LogbackConfigField(@NotNull Project project, String fileName) {
        super(project);
        this.fileName = fileName;
        studioProject = StudioProject.getInstance(project);
        templateEngine = TemplateEngine.getInstance();
    }

    @Override
    protected String getFilePath() {
        return LOGBACK_XML_PATH + fileName;
    }

    @Override
    protected void generateFile() {
        String content = null;

        // Reuse Tomcat's logback config, pointing its base directory at the app home
        String tomcatPath = studioProject.getTomcatPath();
        // The literal "<unknown>" means the project has no Tomcat path, so the copy step is
        // skipped.
        if (!"<unknown>".equals(tomcatPath)){
            // For a Tomcat path "/opt/tomcat" this resolves to "/opt/tomcat/conf/logback.xml".
            Path path = Paths.get(tomcatPath).resolve(Paths.get("conf", LOGBACK_XML));
            if (Files.exists(path)) {
                String fileContent = StudioFiles.readString(path);
                String appHomePath =  "../app_home";
                // The app home field is optional; if setAppHomeField was never called,
                // "../app_home" is used.
                if (appHomeField != null){
                    appHomePath = appHomeField.getText();
                }
                // Every occurrence is replaced as plain text, so "${catalina.base}/logs" becomes
                // "../app_home/logs".
                content = fileContent.replace("${catalina.base}", appHomePath);
            }
        }

        // Content is still null when there is no Tomcat path or its logback.xml is missing.
        if (content == null){
            Map<String,String> map = new HashMap<>();
            // The template is rendered with no variables.
            content = templateEngine.processFile("deployment/" + LogbackConfigField.LOGBACK_XML, map);
        }

        saveFile(content);
        CubaNotificationsManager.showNotification(
                CdBundle.message("CloudDeploymentPropertiesPage.defaultWebXmlCreated", getFilePath()));
        setDefaultPath();
    }

    /**
     * The field's text is read when generateFile runs, not when it is set here.
     */
    public void setAppHomeField(JTextField appHomeField) {
        this.appHomeField = appHomeField;
    }
}
