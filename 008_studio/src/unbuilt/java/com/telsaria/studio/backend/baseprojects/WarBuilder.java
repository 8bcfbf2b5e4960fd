/*
 * Keeps the buildWar task of the project's build.gradle in step with the given WAR options, or
 * removes the task when the options are null. It reads the file into a buffer and creates the task
 * from a template if it is missing. It then sets each property through setTaskProperty and writes
 * the buffer back.
 */
package com.telsaria.studio.backend.baseprojects;

import com.telsaria.studio.backend.ManagedFileOperations;
import com.telsaria.studio.backend.ast.ScriptParser;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WarBuildOptions;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;

public class WarBuilder extends BuildScriptEditor {

    private static final String TASK_NAME = "buildWar";

    /**
     * A new task starts with appHome = 'app_home'; the appHome setting below then replaces it, or
     * removes it when the option is null or empty.
     */
    private static final String TASK_TEMPLATE =
        "\ntask buildWar(type: CubaWarBuilding) {\n" +
        "    appHome = 'app_home'\n" +
        "}\n";

    protected final Project project;
    protected final ManagedFileOperations fileWriter;

    public WarBuilder(Project project, ScriptParser parser, ManagedFileOperations fileWriter) {
        super(parser);
        this.project = project;
        this.fileWriter = fileWriter;
    }

    public void updateWarTask(@Nullable WarBuildOptions options) {
        Path buildGradlePath = project.getProjectFiles().getBuildGradle();
        StringBuilder buffer = new StringBuilder(FileUtils2.readFile(buildGradlePath));
        if (options != null) {
            addTaskLineIfMissing(buffer, TASK_NAME, TASK_TEMPLATE, null);
            appendWarProperties(options, buffer);
        } else {
            removeTask(buffer, TASK_NAME);
        }
        fileWriter.writeFile(project.getProjectFiles().getBuildGradle(), buffer.toString());
    }

    private void appendWarProperties(WarBuildOptions options, StringBuilder buffer) {
        // Both include flags are written as true unless they are explicitly false, so a null
        // option still yields true; false removes the property.
        setTaskProperty(buffer, TASK_NAME, "includeJdbcDriver", BooleanUtils.isFalse(options.isIncludeJdbcDriver()) ? null : true);
        setTaskProperty(buffer, TASK_NAME, "includeContextXml", BooleanUtils.isFalse(options.isIncludeContextXml()) ? null : true);
        // Inverted: singleWar = false is written unless the option is true, in which case the
        // property is removed.
        setTaskProperty(buffer, TASK_NAME, "singleWar", BooleanUtils.isTrue(options.isSingleWar()) ? null : false);
        // The StringBuilder wrapper makes formatValue emit the text unquoted.
        setTaskProperty(buffer, TASK_NAME, "appProperties", new StringBuilder(options.getAppProperties()));
        setTaskProperty(buffer, TASK_NAME, "webXmlPath", options.getWebXml() != null ? FileUtils2.toUnixPath(options.getWebXml()) : null);
        // As a String, the value is single-quoted and escaped by formatValue.
        setTaskProperty(buffer, TASK_NAME, "appHome", options.getAppHome());
        setTaskProperty(buffer, TASK_NAME, "coreContextXmlPath", options.getCoreContextXml() != null ? FileUtils2.toUnixPath(options.getCoreContextXml()) : null);
    }
}
