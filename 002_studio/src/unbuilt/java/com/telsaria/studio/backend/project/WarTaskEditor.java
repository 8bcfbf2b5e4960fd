/*
 * Brings the buildWar task in build.gradle in line with a DeployConfig, or deletes the task when
 * given null. A missing task is appended from a template that already sets appHome to 'app_home'.
 * Each property is then set through the BuildScriptEditor helpers and the text is written back
 * through the ProjectFileWriter.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ProjectFileWriter;
import com.telsaria.studio.backend.script.GroovyParser;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.model.DeployConfig;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class WarTaskEditor extends BuildScriptEditor {

    private static final String TASK_NAME = "buildWar";
    private static final String warTaskTemplate =
            "\n" +
            "task buildWar(type: CubaWarBuilding) {\n" +
                    "    appHome = 'app_home'\n" +
                    "}\n";

    protected final Project project;
    protected final ProjectFileWriter fileWriter;

    public WarTaskEditor(Project project, GroovyParser nodeParser, ProjectFileWriter fileWriter) {
        super(nodeParser);
        this.project = project;
        this.fileWriter = fileWriter;
    }

    public void applyWarSettings(@Nullable DeployConfig deployConfig) {
        Path buildGradle = project.getFiles().getBuildGradle();
        String content = FileUtils2.readText(buildGradle);
        StringBuilder sb = new StringBuilder(content);

        if (deployConfig != null) {
            addPropertyIfAbsent(sb, TASK_NAME, warTaskTemplate, null);
            writeWarProperties(deployConfig, sb);
        } else {
            removeTask(sb, TASK_NAME);
        }

        fileWriter.write(project.getFiles().getBuildGradle(), sb.toString());
    }

    private void writeWarProperties(DeployConfig deployConfig, StringBuilder sb) {
        // includeJdbcDriver and includeContextXml are written as true unless explicitly false, so
        // null counts as true and false removes the line. singleWar works the other way: it is
        // removed when true and written as false otherwise, including when null.
        setProperty(sb, TASK_NAME, "includeJdbcDriver",
                BooleanUtils.isFalse(deployConfig.isIncludeJdbcDriver()) ? null : true);
        setProperty(sb, TASK_NAME, "includeContextXml",
                BooleanUtils.isFalse(deployConfig.isIncludeContextXml()) ? null : true);
        setProperty(sb, TASK_NAME, "singleWar", BooleanUtils.isTrue(deployConfig.isSingleWar()) ? null : false);
        // Wrapped in a StringBuilder so it is written unquoted as raw Groovy rather than as a
        // quoted string.
        setProperty(sb, TASK_NAME, "appProperties",
                StringUtils.isBlank(deployConfig.getAppProperties()) ? null : new StringBuilder(deployConfig.getAppProperties()));
        setProperty(sb, TASK_NAME, "webXmlPath",
                deployConfig.getWebXml() != null ? FileUtils2.normalizePath(deployConfig.getWebXml()) : null);
        // Quoted as given. A null or empty appHome removes the property, including the template's
        // 'app_home'.
        setProperty(sb, TASK_NAME, "appHome", deployConfig.getAppHome());
        setProperty(sb, TASK_NAME, "coreContextXmlPath",
                deployConfig.getCoreContextXml() != null ? FileUtils2.normalizePath(deployConfig.getCoreContextXml()) : null);
        setProperty(sb, TASK_NAME, "logbackConfigurationFile",
                deployConfig.getLogbackConfigFile() != null ? FileUtils2.normalizePath(deployConfig.getLogbackConfigFile()) : null);
    }

}
