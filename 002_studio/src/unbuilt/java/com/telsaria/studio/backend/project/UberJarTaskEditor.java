/*
 * Brings the buildUberJar task in build.gradle in line with an UberJar configuration, or deletes
 * the task when given null. It reads the file and appends an empty task at the end when none
 * exists. It then updates each property through the BuildScriptEditor helpers and writes the whole
 * text back through the ProjectFileWriter.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ProjectFileWriter;
import com.telsaria.studio.backend.script.GroovyParser;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.UberJar;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class UberJarTaskEditor extends BuildScriptEditor {

    private static final String TASK_NAME = "buildUberJar";
    private static final String uberJarTaskTemplate =
            "\n" +
            "task buildUberJar(type: CubaUberJarBuilding) {\n" +
                    "}\n";

    protected final Project project;
    protected final ProjectFileWriter fileWriter;

    public UberJarTaskEditor(Project project, GroovyParser nodeParser, ProjectFileWriter fileWriter) {
        super(nodeParser);
        this.project = project;
        this.fileWriter = fileWriter;
    }

    public void applyUberJarSettings(@Nullable UberJar uj) {
        Path buildGradle = project.getFiles().getBuildGradle();
        String content = FileUtils2.readText(buildGradle);
        StringBuilder sb = new StringBuilder(content);

        if (uj != null) {
            addPropertyIfAbsent(sb, TASK_NAME, uberJarTaskTemplate, null);
            writeUberJarProperties(uj, sb);
        } else {
            removeTask(sb, TASK_NAME);
        }

        fileWriter.write(project.getFiles().getBuildGradle(), sb.toString());
    }

    /**
     * A null value removes the property: blank appProperties, a port of 0, a null path, and a
     * single-JAR flag that is not true. appProperties is wrapped in a StringBuilder so
     * toGroovyLiteral writes it unquoted as raw Groovy. Paths are normalized and single-quoted,
     * and ports are written as plain numbers.
     */
    private void writeUberJarProperties(UberJar uj, StringBuilder sb) {
        setProperty(sb, TASK_NAME, "appProperties",
                StringUtils.isBlank(uj.getAppProperties()) ? null : new StringBuilder(uj.getAppProperties()));
        setProperty(sb, TASK_NAME, "coreJettyEnvPath",
                uj.getCustomJettyEnvironmentXml() != null ? FileUtils2.normalizePath(uj.getCustomJettyEnvironmentXml()) : null);
        setProperty(sb, TASK_NAME, "corePort", uj.getCorePort() != 0 ? uj.getCorePort() : null);
        setProperty(sb, TASK_NAME, "webPort", uj.getWebPort() != 0 ? uj.getWebPort() : null);
        setProperty(sb, TASK_NAME, "portalPort", uj.getPortalPort() != 0 ? uj.getPortalPort() : null);
        setProperty(sb, TASK_NAME, "logbackConfigurationFile",
                uj.getLogbackConfigFile() != null ? FileUtils2.normalizePath(uj.getLogbackConfigFile()) : null);
        setProperty(sb, TASK_NAME, "singleJar", BooleanUtils.isTrue(uj.isSingleUberJar()) ? true : null);
    }
}
