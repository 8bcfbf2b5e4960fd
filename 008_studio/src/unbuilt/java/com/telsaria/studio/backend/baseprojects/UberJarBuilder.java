/*
 * Keeps the buildUberJar task of the project's build.gradle in step with the deployment settings.
 * updateUberJarTask reads the file into a buffer. It either makes sure the task exists and sets
 * each property through the inherited BuildScriptEditor helpers, or removes the task when the
 * settings are null. In both cases it writes the buffer back through the managed file writer.
 */
package com.telsaria.studio.backend.baseprojects;

import com.telsaria.studio.backend.ManagedFileOperations;
import com.telsaria.studio.backend.ast.ScriptParser;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.model.AppDeploymentSettings;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;

public class UberJarBuilder extends BuildScriptEditor {

    private static final String TASK_NAME = "buildUberJar";

    /**
     * The body starts empty; addTaskProperty fills it by inserting just after the task node's
     * first character.
     */
    private static final String TASK_TEMPLATE =
        "\ntask buildUberJar(type: CubaUberJarBuilding) {\n" +
        "}\n";

    protected final Project project;
    protected final ManagedFileOperations fileWriter;

    public UberJarBuilder(Project project, ScriptParser parser, ManagedFileOperations fileWriter) {
        super(parser);
        this.project = project;
        this.fileWriter = fileWriter;
    }

    public void updateUberJarTask(@Nullable AppDeploymentSettings deploymentSettings) {
        Path buildGradlePath = project.getProjectFiles().getBuildGradle();
        StringBuilder buffer = new StringBuilder(FileUtils2.readFile(buildGradlePath));

        if (deploymentSettings != null) {
            // The task must exist before properties are set, because addTaskProperty ignores a
            // missing task.
            addTaskLineIfMissing(buffer, TASK_NAME, TASK_TEMPLATE, null);
            appendUberJarProperties(deploymentSettings, buffer);
        } else {
            removeTask(buffer, TASK_NAME);
        }
        fileWriter.writeFile(project.getProjectFiles().getBuildGradle(), buffer.toString());
    }

    private void appendUberJarProperties(AppDeploymentSettings deploymentSettings, StringBuilder buffer) {
        // Wrapping the text in a StringBuilder makes formatValue emit it unquoted, as raw Groovy
        // source.
        setTaskProperty(buffer, TASK_NAME, "appProperties", new StringBuilder(deploymentSettings.getAppProperties()));
        setTaskProperty(buffer, TASK_NAME, "coreJettyEnvPath", deploymentSettings.getCustomJettyEnvironmentXml() != null ? FileUtils2.toUnixPath(deploymentSettings.getCustomJettyEnvironmentXml()) : null);
        // A port of 0 becomes null, which removes the property or leaves it absent.
        setTaskProperty(buffer, TASK_NAME, "corePort", deploymentSettings.getCorePort() != 0  ? deploymentSettings.getCorePort() : null);
        setTaskProperty(buffer, TASK_NAME, "webPort", deploymentSettings.getWebPort() != 0 ? deploymentSettings.getWebPort() : null);
        setTaskProperty(buffer, TASK_NAME, "portalPort", deploymentSettings.getPortalPort() != 0 ? deploymentSettings.getPortalPort() : null);
        setTaskProperty(buffer, TASK_NAME, "logbackConfigurationFile", deploymentSettings.getLogbackConfigFile() != null ? FileUtils2.toUnixPath(deploymentSettings.getLogbackConfigFile()) : null);
        // Only a true flag writes singleJar = true; false or null removes it.
        setTaskProperty(buffer, TASK_NAME, "singleJar", BooleanUtils.isTrue(deploymentSettings.isSingleUberJar()) ? true : null);
    }
}
