/*
 * Edits a project's build.gradle to add, configure or remove the jelasticBuildWar and
 * jelasticDeployWar tasks according to a Jelastic settings object. applyJelasticSettings reads the
 * whole file into a StringBuilder, applies every change to that buffer and hands it to
 * ProjectFileWriter once at the end. The lookups here parse sb.toString() afresh, so they see
 * earlier edits. A non-blank login keeps both tasks and their properties, while null settings or a
 * blank login remove both tasks.
 */
package com.telsaria.studio.backend.project;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

import com.telsaria.studio.backend.ProjectFileWriter;
import com.telsaria.studio.backend.script.GroovyParser;
import com.telsaria.studio.backend.script.ScriptNode;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.GroovyBlockRange;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.DeployConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.deploy.Jelastic;

public class JelasticScriptUpdater extends BuildScriptEditor {

    private static final String singleWarTask = "singleWar";
    private static final String jelasticBuildWarTask = "jelasticBuildWar";
    private static final String jelasticDeployWarTask = "jelasticDeployWar";

    /**
     * Used as whole task blocks when a task is absent; the deploy block declares dependsOn
     * jelasticBuildWar.
     */
    private static final String buildWarTaskBlock = "\ntask jelasticBuildWar(type: CubaWarBuilding) {\n}\n";
    private static final String deployWarTaskBlock = "\ntask jelasticDeployWar(type: CubaJelasticDeploy, dependsOn: jelasticBuildWar) {\n}\n";

    private Project project;
    private GroovyParser scriptParser;
    private ProjectFileWriter scriptWriter;

    public JelasticScriptUpdater(Project project, GroovyParser scriptParser, ProjectFileWriter scriptWriter) {
        super(scriptParser);
        this.project = project;
        this.scriptParser = scriptParser;
        this.scriptWriter = scriptWriter;
    }

    public void applyJelasticSettings(@Nullable Jelastic jelastic) {
        //modify build script
        Path buildGradle = project.getProjectFiles().getBuildGradle();
        // All edits below work on this buffer; nothing reaches disk until the single write at the
        // end.
        StringBuilder sb = new StringBuilder(FileUtils2.readFile(buildGradle));

        // A null settings object or a blank login takes the removal branch, even if other fields
        // are filled.
        if (jelastic != null && !StringUtils.isBlank(jelastic.getLogin())) {
            //need to add jelasticDeployWar task
            addPropertyIfAbsent(sb, jelasticDeployWarTask, deployWarTaskBlock, null);
            //need to add jelasticBuildWar task
            addPropertyIfAbsent(sb, jelasticBuildWarTask, buildWarTaskBlock, jelasticDeployWarTask);

            // Requires jelastic.getWarBuild() to be non-null, because its result is dereferenced
            // without a check.
            writeWarBuildSettings(jelastic, sb);

            removeSingleWarFlag(sb);
        } else {
            removeTask(sb, jelasticDeployWarTask);
            removeTask(sb, jelasticBuildWarTask);
        }

        // Passes the edited buffer for the same build.gradle path that was read at the start.
        scriptWriter.writeFile(project.getProjectFiles().getBuildGradle(), sb.toString());
    }

    private void removeSingleWarFlag(StringBuilder sb) {
        ScriptNode singleWarProp = GradleUtils.findArtifactNode(scriptParser, sb.toString(), jelasticBuildWarTask, singleWarTask);
        // Removes singleWar only when it is present and its boolean value does not equal
        // DEFAULT_SINGLE_WAR, a null value included.
        if (singleWarProp != null && !DeployConfig.DEFAULT_SINGLE_WAR.equals(singleWarProp.getBooleanValue())) {
            removeProperty(sb, jelasticBuildWarTask, singleWarTask);
        }
    }

    private void writeWarBuildSettings(Jelastic jelastic, StringBuilder sb) {
        DeployConfig warBuildConfig = jelastic.getWarBuild();

        //jelasticBuildWar
        Boolean hsqlInProcess = warBuildConfig.isHsqlInProcess();
        // A value equal to the default is passed as null, and a null setting also ends up as null
        // because the default never equals null.
        setProperty(sb, jelasticBuildWarTask, "hsqlInProcess", DeployConfig.DEFAULT_HSQL_IN_PROCESS.equals(hsqlInProcess) ? null : hsqlInProcess);

        // File settings become path strings, or null when unset.
        setProperty(sb, jelasticBuildWarTask, "coreContextXmlPath", warBuildConfig.getCoreContextXml() != null ?
                FileUtils2.toPathString(warBuildConfig.getCoreContextXml()): null);

        Boolean includeContextXml = warBuildConfig.isIncludeContextXml();
        setProperty(sb, jelasticBuildWarTask, "includeContextXml", DeployConfig.DEFAULT_INCLUDE_CONTEXT_XML.equals(includeContextXml) ? null : includeContextXml);

        Boolean includeJdbcDriver = warBuildConfig.isIncludeJdbcDriver();
        setProperty(sb, jelasticBuildWarTask, "includeJdbcDriver", DeployConfig.DEFAULT_INCLUDE_JDBC_DRIVER.equals(includeJdbcDriver) ? null : includeJdbcDriver);

        // Blank text maps to null; otherwise the value is passed as a StringBuilder rather than a
        // String.
        setProperty(sb, jelasticBuildWarTask, "appProperties", StringUtils.isBlank(warBuildConfig.getAppProperties()) ?
                                                               null : new StringBuilder(warBuildConfig.getAppProperties()));

        setProperty(sb, jelasticBuildWarTask, "webXmlPath", warBuildConfig.getWebXml() != null ?
                FileUtils2.toPathString(warBuildConfig.getWebXml()) : null);

        setProperty(sb, jelasticBuildWarTask, "appHome", warBuildConfig.getAppHome());

        //jelasticDeployWar
        setProperty(sb, jelasticDeployWarTask, "context", jelastic.getContext());
        setProperty(sb, jelasticDeployWarTask, "environment", jelastic.getEnvironment());
        setProperty(sb, jelasticDeployWarTask, "hostUrl", jelastic.getApi());

        // The password value itself is never written; updateProperty only writes an expression
        // that reads jelasticPassword from the root project.
        boolean removePassword = StringUtils.isBlank(jelastic.getPassword());
        updateProperty(sb, jelasticDeployWarTask, "password", "jelasticPassword", removePassword);

        // Always false here, since this method is only reached when the login is non-blank.
        boolean removeEmail = StringUtils.isBlank(jelastic.getLogin());
        updateProperty(sb, jelasticDeployWarTask, "email", "jelasticEmail", removeEmail);
    }

    private void updateProperty(StringBuilder sb, String task, String propName, String rootPropName, boolean remove) {
        // Outcomes: a present node with remove set is deleted; a present node of type 88 or 48 has
        // its value range replaced by the expression; other node types are left alone; an absent
        // node without remove gets a new line inside the task; an absent node with remove needs
        // nothing.
        ScriptNode propNode = GradleUtils.findBuildProperty(scriptParser, sb.toString(), task, propName);
        // For jelasticEmail this gives rootProject.hasProperty('jelasticEmail') ?
        // rootProject['jelasticEmail'] : '', so a missing project property becomes an empty
        // string.
        String rootPropValue =
                String.format("rootProject.hasProperty('%1$s') ? rootProject['%1$s'] : ''", rootPropName);

        if (propNode != null) {
            if (remove) {
                removeProperty(sb, task, propName);
            } else if (propNode.getType() == 88 || propNode.getType() == 48) {
                GroovyBlockRange valueRange = propNode.getRange(sb);
                sb.replace(valueRange.getStart(), valueRange.getEnd(), rootPropValue);
            }
        } else {
            if (!remove) {
                ScriptNode taskNode = GradleUtils.findBuildNode(scriptParser, sb.toString(), task);
                if (taskNode == null) {
                    // Without the task block there is nowhere to insert, so the property is
                    // skipped silently.
                    return;
                }

                GroovyBlockRange taskBlockRange = taskNode.getRange(sb);
                // Inserted one character past the start of the task's range, as a new line
                // indented by four spaces.
                sb.insert(taskBlockRange.getStart() + 1, "\n    " + propName + " = " + rootPropValue);
            }
        }
    }


    /**
     * Edits a caller-supplied buffer without writing the file; null settings or a null war-build
     * config make it a no-op.
     */
    public void updateHsqlInProcess(Jelastic jelastic, StringBuilder sb) {
        if (jelastic == null || jelastic.getWarBuild() == null) {
            return;
        }

        // A main database other than HSQL loses the hsqlInProcess property; for HSQL the same
        // default-to-null rule as in writeWarBuildSettings applies.
        if (!DbType.HSQL.equals(project.getMainDbProperties().getType())) {
            removeProperty(sb, jelasticBuildWarTask, "hsqlInProcess");
        } else {
            Boolean hsqlInProcess = jelastic.getWarBuild().isHsqlInProcess();
            setProperty(sb, jelasticBuildWarTask, "hsqlInProcess", DeployConfig.DEFAULT_HSQL_IN_PROCESS.equals(hsqlInProcess) ? null : hsqlInProcess);
        }
    }
}
