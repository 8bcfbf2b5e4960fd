/*
 * A panel field for a logback file under the project's etc directory that can generate the file's
 * contents. generateFile picks a source. On platform 7.2 and later it uses the project's
 * deploy/app_home/logback.xml. Otherwise it uses Tomcat's conf/logback.xml, with ${catalina.base}
 * replaced by the app home. If neither gives text, a bundled template is rendered with no
 * parameters. The text is then saved through the base class, a notification is shown and the field
 * is set to the generated path.
 */
package com.telsaria.studio.intellij.ui.deployment;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.CdBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.PlatformVersion;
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
    /**
     * Appended to "etc/", so "logback.xml" gives the path "etc/logback.xml".
     */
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
        return "etc/"+fileName;
    }

    @Override
    protected void generateFile() {
        String logbackSrc = null;
        if(PlatformVersion.platform_7_2_plus(project)){
            Path logbackPath = Paths.get(studioProject.getPath(),"deploy","app_home","logback.xml");
            if(Files.exists(logbackPath)) logbackSrc =  StudioFiles.readString(logbackPath);
        }else {
            String tomcatPath = studioProject.getTomcatPath();
            // "<unknown>" means no Tomcat path is known, so no Tomcat file is read.
            if (!"<unknown>".equals(tomcatPath)) {
                Path logbackFile = Paths.get(tomcatPath).resolve(Paths.get("conf", "logback.xml"));
                if (Files.exists(logbackFile)) {
                    logbackSrc = StudioFiles.readString(logbackFile);
                    String appHome = "../app_home";
                    // The app home field is optional and set through setAppHomeField; without it
                    // "../app_home" is used.
                    if(appHomeField!=null) appHome = appHomeField.getText();
                    logbackSrc = logbackSrc.replace("${catalina.base}",appHome);
                }
            }
        }
        // Still null when the source file was missing or the Tomcat path was unknown.
        if(logbackSrc==null){
            Map<String, Object> params = new HashMap<>();
            logbackSrc = templateEngine.processFile("deployment/logback.xml", params);
        }

        saveFile(logbackSrc);
        CubaNotificationsManager.showNotification(CdBundle.message("CloudDeploymentPropertiesPage.defaultWebXmlCreated", getFilePath()));
        // Points the text field at etc/fileName after generation.
        setDefaultPath();
    }

    public void setAppHomeField(JTextField appHomeField) {
        this.appHomeField = appHomeField;
    }

    public void setEtcLogbackIfExists() {
        // Checks a fixed etc/logback.xml whatever fileName is, resolved against the studio project
        // path, and leaves the text unchanged when the file is absent.
        Path customLogbackPath = Paths.get(studioProject.getPath(), "etc/logback.xml");
        if(Files.exists(customLogbackPath)){
            setText("etc/logback.xml");
        }
    }
}
