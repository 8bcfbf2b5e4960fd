/*
 * Generates a logback configuration file under the project's etc/ directory for the uber JAR
 * settings. generateFile takes the server's conf/logback.xml when the project's server path is
 * known and that file exists, rewriting its ${catalina.base} references to the app home directory;
 * otherwise it renders the deployment/logback.xml template with an empty binding.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.TextField;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class LogbackConfigLayout extends AbstractCustomConfigLayout {

    private static final String LOGBACK_XML = "logback.xml";
    private static final String LOGBACK_XML_PATH = "etc/";

    private final String fileName;
    private TextField appHomeField;

    public LogbackConfigLayout(String fileName, App app, Project project, Messages msg) {
        super(app, project, msg);
        this.fileName = fileName;
        setCaption(msg.get("UberJarDeploymentPropertiesPanel.logbackXml"));
    }

    @Override
    protected String getFilePath() {
        // Relative to the project root; the uber JAR panel passes uber-jar-logback.xml, giving
        // etc/uber-jar-logback.xml.
        return LOGBACK_XML_PATH + fileName;
    }

    @Override
    protected String getFileName() {
        return fileName;
    }

    @Override
    protected void generateFile() {
        String source = null;
        String tomcatPath = project.getTomcatPath();
        // "<unknown>" marks a project without a known server path, so the template is used
        // instead.
        if (!"<unknown>".equals(tomcatPath)) {
            Path logbackPath = Paths.get(tomcatPath).resolve(Paths.get("conf", LOGBACK_XML));
            if (Files.exists(logbackPath)) {
                source = StudioFiles.readString(logbackPath);
                // Used when no app home field was supplied through setAppHomeField; e.g.
                // ${catalina.base}/logs becomes ../app_home/logs.
                String appHome = "../app_home";
                if (appHomeField != null) {
                    appHome = appHomeField.getValue();
                }
                source = source.replace("${catalina.base}", appHome);
            }
        }
        if (source == null) {
            Map<String, Object> binding = new HashMap<>();
            source = templateEngine.processFile("deployment/logback.xml", binding);
        }

        fileProc.writeString(Paths.get(project.getPath(), getFilePath()), source);
        app.showWrapNotification(msg.format("CloudDeploymentPropertiesPage.defaultWebXmlCreated", getFilePath()));
        setDefaultPath();
    }

    public void setAppHomeField(TextField appHomeField) {
        this.appHomeField = appHomeField;
    }

}
