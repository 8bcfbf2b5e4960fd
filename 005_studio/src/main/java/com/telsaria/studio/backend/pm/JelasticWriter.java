/*
 * Brings the deployment tasks in the project's build.gradle into line with a cloud-deploy settings
 * object. The file is read into a StringBuilder, edited in place through the inherited task
 * helpers and ProjectParseHelper lookups, then written back through FileProc. When the settings
 * are absent or have no login, both tasks are stripped. Otherwise both tasks are ensured and their
 * properties are synchronised. Every helper re-parses the current buffer text, so edits made
 * earlier in a pass are visible to later lookups.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WarBuild;
import com.telsaria.studio.common.model.jelastic.Jelastic;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class JelasticWriter extends AbstractTaskWriter {

    /**
     * Task and property identifiers as they appear in build.gradle, used for both lookups and
     * edits.
     */
    private static final String SINGLE_WAR = "singleWar";
    private static final String JELASTIC_BUILD_WAR = "jelasticBuildWar";
    private static final String JELASTIC_DEPLOY_WAR = "jelasticDeployWar";

    /**
     * Appended when a task is missing; the deploy task declares dependsOn on the build task, so
     * invoking it in Gradle builds the WAR first.
     */
    private static final String TASK_JELASTIC_BUILD_WAR =
    "\ntask jelasticBuildWar(type: CubaWarBuilding) {\n" +
    "}\n";
    private static final String TASK_JELASTIC_DEPLOY_WAR =
    "\ntask jelasticDeployWar(type: CubaJelasticDeploy, dependsOn: jelasticBuildWar) {\n" +
    "}\n";

    private Project project;
    private AstGenerator astGenerator;
    private FileProc fileProc;

    public JelasticWriter(Project project, AstGenerator astGenerator, FileProc fileProc) {
        // The same AstGenerator goes to the superclass and is also kept here for the
        // ProjectParseHelper lookups in this class.
        super(astGenerator);

        this.project = project;
        this.astGenerator = astGenerator;
        this.fileProc = fileProc;
    }

    /**
     * A null argument or a blank login removes the tasks entirely; the whole file is rewritten
     * even when nothing changed.
     */
    public void addOrUpdateJelasticSettings(@Nullable Jelastic jelastic) {
        Path path = project.files().getBuildGradle();
        StringBuilder contents = new StringBuilder(StudioFiles.readString(path));

        if (jelastic == null || StringUtils.isBlank(jelastic.getLogin())) {
            // The deploy task is removed before the build task it depends on.
            removeTask(contents, JELASTIC_DEPLOY_WAR);
            removeTask(contents, JELASTIC_BUILD_WAR);
        } else {
            // The deploy task is ensured first; the build task's call then names the deploy task
            // in its last argument.
            addTaskIfNeeded(contents, JELASTIC_DEPLOY_WAR, TASK_JELASTIC_DEPLOY_WAR, null);
            addTaskIfNeeded(contents, JELASTIC_BUILD_WAR, TASK_JELASTIC_BUILD_WAR, JELASTIC_DEPLOY_WAR);

            // Property sync runs only after both tasks exist, so the lookups can find their
            // closures.
            updateJelasticProperties(jelastic, contents);
            checkSingleWar(contents);
        }

        fileProc.writeString(project.files().getBuildGradle(), contents.toString());
    }

    private void checkSingleWar(StringBuilder contents) {
        // Only an existing singleWar property is considered; an absent one is left absent.
        AstNode node = ProjectParseHelper.getTaskBooleanPropertyNode(astGenerator,
                contents.toString(), JELASTIC_BUILD_WAR, SINGLE_WAR);

        // Boolean.valueOf is true only for the text "true", ignoring case, so any other text reads
        // as false; the property is removed when that value differs from
        // WarBuild.DEFAULT_SINGLE_WAR.
        if (node != null && !WarBuild.DEFAULT_SINGLE_WAR.equals(Boolean.valueOf(node.getText()))) {
            removeTaskProperty(contents, JELASTIC_BUILD_WAR, SINGLE_WAR);
        }
    }

    private void updateJelasticProperties(Jelastic jelastic, StringBuilder contents) {
        WarBuild warBuild = jelastic.getWarBuild();

        Boolean hsqlInProcess = warBuild.isHsqlInProcess();
        // Values equal to the WarBuild default are passed as null instead, so only non-default
        // settings are handed to updateTaskProperty.
        updateTaskProperty(contents, JELASTIC_BUILD_WAR, "hsqlInProcess",
                WarBuild.DEFAULT_HSQL_IN_PROCESS.equals(hsqlInProcess) ? null : hsqlInProcess);

        // File paths are converted to Unix separators before being written, so the script text
        // does not depend on the OS that wrote it.
        updateTaskProperty(contents, JELASTIC_BUILD_WAR, "coreContextXmlPath",
                warBuild.getCoreContextXml() != null ? StudioFiles.toUnix(warBuild.getCoreContextXml()) : null);

        Boolean includeContextXml = warBuild.isIncludeContextXml();
        updateTaskProperty(contents, JELASTIC_BUILD_WAR, "includeContextXml",
                WarBuild.DEFAULT_INCLUDE_CONTEXT_XML.equals(includeContextXml) ? null : includeContextXml);

        Boolean includeJdbcDriver = warBuild.isIncludeJdbcDriver();
        updateTaskProperty(contents, JELASTIC_BUILD_WAR, "includeJdbcDriver",
                WarBuild.DEFAULT_INCLUDE_JDBC_DRIVER.equals(includeJdbcDriver) ? null : includeJdbcDriver);

        // A blank appProperties string is treated the same as a missing one.
        updateTaskProperty(contents, JELASTIC_BUILD_WAR, "appProperties",
                StringUtils.isBlank(warBuild.getAppProperties()) ? null : new StringBuilder(warBuild.getAppProperties()));

        updateTaskProperty(contents, JELASTIC_BUILD_WAR, "webXmlPath",
                warBuild.getWebXml() != null ? StudioFiles.toUnix(warBuild.getWebXml()) : null);

        updateTaskProperty(contents, JELASTIC_BUILD_WAR, "appHome", warBuild.getAppHome());

        //jelastic

        updateTaskProperty(contents, JELASTIC_DEPLOY_WAR, "context", jelastic.getContext());
        updateTaskProperty(contents, JELASTIC_DEPLOY_WAR, "environment", jelastic.getEnvironment());
        updateTaskProperty(contents, JELASTIC_DEPLOY_WAR, "hostUrl", jelastic.getApi());

        // Credentials are never written literally; the property becomes an expression that reads a
        // root project property. A blank password or login removes the property instead.
        updateTaskSecurityProperty(contents, JELASTIC_DEPLOY_WAR, "password", "jelasticPassword",
                StringUtils.isBlank(jelastic.getPassword()));
        updateTaskSecurityProperty(contents, JELASTIC_DEPLOY_WAR, "email", "jelasticEmail",
                StringUtils.isBlank(jelastic.getLogin()));
    }

    /**
     * With an existing property, it is either removed or has its value replaced in place. With no
     * property and removal not requested, a new assignment is inserted at the top of the task
     * closure. If the task closure cannot be found, nothing changes.
     */
    private void updateTaskSecurityProperty(StringBuilder contents, String taskName, String propName,
                                            String settingsName, boolean removeProperty) {
        AstNode valueNode = ProjectParseHelper.getTaskPropertyNode(astGenerator, contents.toString(), taskName, propName);

        // For settingsName "jelasticEmail" this yields rootProject.hasProperty('jelasticEmail') ?
        // rootProject['jelasticEmail'] : ''.
        String newValue = String.format("rootProject.hasProperty('%1$s') ? rootProject['%1$s'] : ''", settingsName);
        if (valueNode != null) {
            if (removeProperty) {
                removeTaskProperty(contents, taskName, propName);
            } else {
                // only values of these lexer token types are replaced
                if (valueNode.getType() == 88 || valueNode.getType() == 48) {
                    Location location = valueNode.getLocationIn(contents);
                    contents.replace(location.getStart(), location.getEnd(), newValue);
                }
            }
        } else if (!removeProperty) {
            AstNode taskNode = ProjectParseHelper.getTaskClosableNode(astGenerator, contents.toString(), taskName);
            if (taskNode == null)
                return;

            Location location = taskNode.getLocationIn(contents);
            // Offset start + 1 places the new line just after the first character of the task's
            // closure node.
            contents.insert(location.getStart() + 1, "\n    " + propName + " = " + newValue);
        }
    }

    /**
     * Works on a buffer supplied by the caller and does not read or write the file itself. It does
     * nothing without settings or a WarBuild. It removes hsqlInProcess when the main database is
     * not HSQL, and otherwise applies the same default-to-null rule as the full sync.
     */
    public void updateHsqlInProcess(Jelastic jelastic, StringBuilder contents) {
        if (jelastic == null || jelastic.getWarBuild() == null) {
            return;
        } else if (!DbType.HSQL.equals(project.getMainDbProperties().getType())) {
            removeTaskProperty(contents, JELASTIC_BUILD_WAR, "hsqlInProcess");
        } else {
            Boolean hsqlInProcess = jelastic.getWarBuild().isHsqlInProcess();
            updateTaskProperty(contents, JELASTIC_BUILD_WAR, "hsqlInProcess",
                    WarBuild.DEFAULT_HSQL_IN_PROCESS.equals(hsqlInProcess) ? null : hsqlInProcess);
        }
    }
}
