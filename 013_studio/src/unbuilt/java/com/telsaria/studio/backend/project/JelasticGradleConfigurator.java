/*
 * Rewrites the project's build.gradle so that it holds, or lacks, a pair of cloud tasks: one
 * builds a WAR, and the other depends on it and deploys the WAR. The file is read once into a
 * StringBuilder. Every edit goes through the inherited script-editing helpers or through
 * GradleScriptLocator lookups that re-parse the builder's current text, so offsets stay valid
 * after earlier edits. The result is written back once. A null config or a blank login removes
 * both tasks; otherwise the tasks are ensured, their properties are set from the DeployConfig, and
 * a non-default singleWar setting is dropped.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.AppProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.deploy.DeployConfig;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class JelasticGradleConfigurator extends GradleScriptEditor {
    private static final String singleWarTask = "singleWar";
    private static final String jelasticBuildWarTask = "jelasticBuildWar";
    private static final String jelasticDeployWarTask = "jelasticDeployWar";
    /**
     * Template for the build task; the deploy template's dependsOn makes the deploy task run this
     * one first.
     */
    private static final String buildWarTaskText =
            "\ntask jelasticBuildWar(type: CubaWarBuilding) {" +
            "\n}\n";
    private static final String deployWarTaskText =
            "\ntask jelasticDeployWar(type: CubaJelasticDeploy, dependsOn: jelasticBuildWar) {" +
            "\n}\n";
    private Project project;
    private ProjectFileManager fileWriter;
    /**
     * The same parser handed to the superclass, kept here for the GradleScriptLocator lookups.
     */
    private AstParser context2;

    public JelasticGradleConfigurator(Project project, AstParser context2, ProjectFileManager fileWriter) {
        super(context2);
        this.project = project;
        this.context2 = context2;
        this.fileWriter = fileWriter;
    }

    public void applyJelasticSettings(@Nullable DeployConfig deployConfig) {
        Path buildGradle = project.getProjectPaths().getBuildGradle();

        StringBuilder builder = new StringBuilder(FileUtils2.readFile(buildGradle));
        // StringUtils.isBlank treats null, empty and whitespace-only logins alike, so any of them
        // removes both tasks.
        if (deployConfig == null || StringUtils.isBlank(deployConfig.getLogin())) {
            removeTask(builder, jelasticDeployWarTask);
            removeTask(builder, jelasticBuildWarTask);
        } else {
            // The deploy task is handled before the build task, and the build-task call receives
            // the deploy task's name as its last argument where the deploy-task call receives
            // null.
            setPropertyIfPresent(builder, jelasticDeployWarTask, deployWarTaskText, null);
            setPropertyIfPresent(builder, jelasticBuildWarTask, buildWarTaskText, jelasticDeployWarTask);
            writeWarBuildSettings(deployConfig, builder);

            removeSingleWarSetting(builder);
        }
        fileWriter.writeFile(project.getProjectPaths().getBuildGradle(), builder.toString());
    }

    private void removeSingleWarSetting(StringBuilder builder) {
        // Returns null when the build task has no singleWar setting, and then nothing is changed.
        AstNode taskNode = GradleScriptLocator.findSettingNode(context2, builder.toString(), jelasticBuildWarTask, singleWarTask);
        if (taskNode != null) {
            // Boolean.valueOf yields true only for the text "true" in any case, so text such as
            // "yes" reads as false; the setting is kept only when that Boolean equals
            // AppProperties.DEFAULT_ON.
            if (!AppProperties.DEFAULT_ON.equals(Boolean.valueOf(taskNode.getText()))) {
                removeProperty(builder, jelasticBuildWarTask, singleWarTask);
            }
        }
    }

    private void writeWarBuildSettings(DeployConfig deployConfig, StringBuilder builder) {
        AppProperties warBuild = deployConfig.getWarBuild();

        // Build-task properties are written only when warBuild is non-null; the deploy-task
        // properties below are written in every case.
        if (warBuild != null) {
            Boolean hsqlInProcess = warBuild.isHsqlInProcess();
            // Each flag is passed as null when it equals its own AppProperties default constant;
            // the three flags compare against three different constants.
            setProperty(builder, jelasticBuildWarTask, "hsqlInProcess",
                    AppProperties.DEFAULT_OFF_THIRD.equals(hsqlInProcess) ? null : hsqlInProcess);
            setProperty(builder, jelasticBuildWarTask, "coreContextXmlPath",
                    warBuild.getCoreContextXml() != null ? FileUtils2.toPathString(warBuild.getCoreContextXml()) : null);
            Boolean includeContextXml = warBuild.isIncludeContextXml();
            setProperty(builder, jelasticBuildWarTask, "includeContextXml",
                    AppProperties.DEFAULT_OFF_SECOND.equals(includeContextXml) ? null : includeContextXml);
            Boolean includeJdbcDriver = warBuild.isIncludeJdbcDriver();
            setProperty(builder, jelasticBuildWarTask, "includeJdbcDriver",
                    AppProperties.DEFAULT_OFF.equals(includeJdbcDriver) ? null : includeJdbcDriver);
            setProperty(builder, jelasticBuildWarTask, "appProperties", warBuild.getAppProperties());
            setProperty(builder, jelasticBuildWarTask, "webXmlPath",
                    warBuild.getWebXml() != null ? FileUtils2.toPathString(warBuild.getWebXml()) : null);

            setProperty(builder, jelasticBuildWarTask, "appHome", warBuild.getAppHome());
        }
        setProperty(builder, jelasticDeployWarTask, "context", deployConfig.getContext());
        setProperty(builder, jelasticDeployWarTask, "environment", deployConfig.getEnvironment());
        setProperty(builder, jelasticDeployWarTask, "hostUrl", deployConfig.getApi());
        // Credentials are not written as literals but as lookups of root-project properties. This
        // method is only reached with a non-blank login, so the email property is never removed
        // here, while a blank password removes the password property.
        setTaskProperty(builder, jelasticDeployWarTask, "password", "jelasticPassword", StringUtils.isBlank(deployConfig.getPassword()));
        setTaskProperty(builder, jelasticDeployWarTask, "email", "jelasticEmail", StringUtils.isBlank(deployConfig.getLogin()));
    }

    private void setTaskProperty(StringBuilder builder, String taskName,
                                 String propertyName, String rootPropertyName, boolean remove) {
        AstNode taskNode = GradleScriptLocator.findPropertyNode(context2, builder.toString(), taskName, propertyName);
        // For "jelasticPassword" this yields rootProject.hasProperty('jelasticPassword') ?
        // rootProject['jelasticPassword'] : '', which is empty when the build runs without that
        // property.
        String propValue = String.format("rootProject.hasProperty('%1$s') ? rootProject['%1$s'] : ''",
                rootPropertyName);
        if (taskNode != null) {
            if (remove) {
                removeProperty(builder, taskName, propertyName);
            } else if (taskNode.getType() == 88 || taskNode.getType() == 48) {
                TextRange span = taskNode.getSpan(builder);
                builder.replace(span.getStart(), span.getEnd(), propValue);
            }
        } else if (!remove) {
            AstNode taskNode2 = GradleScriptLocator.findTaskNode(context2, builder.toString(), taskName);
            if (taskNode2 == null) {
                return;
            }

            // The text goes one character past the start of the task's span, on a new line
            // indented four spaces, for example "password = rootProject.hasProperty(...)".
            builder.insert(taskNode2.getSpan(builder).getStart() + 1, "\n    "
                    + propertyName + " = " + propValue);
        }
    }

    /**
     * Edits the caller's builder and does not write the file; it does nothing when the config or
     * its warBuild is null.
     */
    public void updateHsqlInProcess(DeployConfig deployConfig, StringBuilder builder) {
        if (deployConfig == null || deployConfig.getWarBuild() == null) {
            return;
        }

        if (!DbType.HSQL.equals(project.getMainDbProperties().getType())) {
            // With a main database other than HSQL, the property is removed whatever the config
            // holds.
            removeProperty(builder, jelasticBuildWarTask, "hsqlInProcess");
        } else {
            Boolean hsqlInProcess = deployConfig.getWarBuild().isHsqlInProcess();
            setProperty(builder, jelasticBuildWarTask, "hsqlInProcess",
                    AppProperties.DEFAULT_OFF_THIRD.equals(hsqlInProcess) ? null : hsqlInProcess);
        }
    }

}
