/*
 * Writes a logback configuration into the project's etc directory under a caller-chosen file name.
 * When the project knows a server path and that server's conf/logback.xml exists, the content is
 * copied from it with ${catalina.base} rewritten to ${app.home}. Otherwise it comes from the
 * deployment/logback.xml template rendered with an empty context.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class LogbackXmlPanel extends AbstractCustomConfigLayout {

    private static final String LOGBACK_FILE_NAME = "logback.xml";
    private static final String CONFIG_DIR = "etc/";

    private final String fileName;

    public LogbackXmlPanel(String fileName, App app, Project project, Messages messages) {
        super(app, project, messages);
        this.fileName = fileName;
        setCaption(messages.getMessage("UberJarDeploymentPropertiesPanel.logbackXml"));
    }

    @Override
    protected String getFilePath() {
        // For example, a file name of uber-jar-logback.xml gives etc/uber-jar-logback.xml,
        // resolved against the project path when written.
        return CONFIG_DIR + fileName;
    }

    @Override
    protected String getFileName() {
        return fileName;
    }

    @Override
    protected void generateFile() {
        String fileContent = null;

        String tomcatPath = project.getTomcatPath();
        // The literal <unknown> marks a missing server path; the conf file is then skipped and the
        // template is used.
        if (!"<unknown>".equals(tomcatPath)) {
            Path logbackPath = Paths.get(tomcatPath).resolve(Paths.get("conf", LOGBACK_FILE_NAME));
            if (Files.exists(logbackPath)) {
                fileContent = StudioFiles.readString(logbackPath)
                        .replace("${catalina.base}", "${app.home}");
            }
        }

        if (fileContent == null) {
            Map<String, String> context = new HashMap<>();
            fileContent = templateProcessor.processTemplate("deployment/logback.xml", context);
        }
        fileService.writeFile(Paths.get(project.getPath(), getFilePath()), fileContent);

        app.showMessage(messages.getMessage("CloudDeploymentPropertiesPage.defaultWebXmlCreated", getFilePath()));

        resetToDefault();
    }
}
