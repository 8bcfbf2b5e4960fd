/*
 * Keeps the buildWar task in the project's Gradle build script in line with a WarBuild settings
 * object by editing the Groovy PSI tree. A null WarBuild deletes the task statement. Otherwise a
 * missing task is appended from a template after a blank line, and each WAR setting is then passed
 * to updateTaskProperty as a value or as null. Several settings turn their default into null, and
 * the boolean flags differ in which value counts as the default.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.WarBuild;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioFiles;
import com.intellij.openapi.application.Result;
import com.intellij.openapi.project.Project;

import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrApplicationStatement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;

public class WarBuildWriter extends AbstractTaskWriter {

    private static final String BUILD_WAR_TASK_TEMPLATE = "\n" +
            "task buildWar(type: CubaWarBuilding) {\n" +
            "}";

    private static final String BUILD_WAR = "buildWar";

    private WarBuild warBuild;

    public WarBuildWriter(@NotNull Project project, WarBuild warBuild) {
        super(project);
        this.warBuild = warBuild;
    }

    @Override
    protected void run(@NotNull Result result) {
        GrClosableBlock buildWarBlock = ProjectParseHelper.getTaskClosableBlock(buildGradle, BUILD_WAR);
        if (warBuild == null) {
            if (buildWarBlock != null) {
                // Walks up from the closure to the application statement so the entire task
                // declaration, not only its body, is deleted.
                GroovyPsiElement currentParent = buildWarBlock;
                while (!(currentParent instanceof GrApplicationStatement)) {
                    currentParent = (GroovyPsiElement) currentParent.getParent();
                }

                currentParent.delete();
            }
            return;
        }

        if (buildWarBlock == null) {
            String text = buildGradle.getChildren()[buildGradle.getChildren().length - 1].getText();
            // Adds one more line terminator before the template, which itself begins with a
            // newline, unless the script's last element already ends in an empty line.
            if (!text.endsWith("\n\n")) {
                buildGradle.add(groovyPsiElementFactory.createLineTerminator(1));
            }
            GrApplicationStatement buildWar = (GrApplicationStatement) groovyPsiElementFactory.createStatementFromText(BUILD_WAR_TASK_TEMPLATE);
            // Reaches the closure of the appended statement: its first argument is the
            // buildWar(type: ...) call, whose first closure argument is the empty template block.
            buildWarBlock = ((GrMethodCallExpression) ((GrApplicationStatement) buildGradle.add(buildWar)).getArgumentList().getAllArguments()[0]).getClosureArguments()[0];
        }

        Map<String, GrExpression> configMap = ProjectParseHelper.getAssignments(buildWarBlock);
        updateBuildWar(buildWarBlock, configMap);
    }

    private void updateBuildWar(GrClosableBlock closableBlock, Map<String, GrExpression> buildPropertiesMap) {

        // Only an explicit false passes null; true and null both pass true, so
        // isIncludeJdbcDriver() returning null still yields includeJdbcDriver = true.
        updateTaskProperty(closableBlock, buildPropertiesMap, "includeJdbcDriver", BooleanUtils.isFalse(warBuild.isIncludeJdbcDriver()) ? null : true);
        updateTaskProperty(closableBlock, buildPropertiesMap, "includeContextXml", BooleanUtils.isFalse(warBuild.isIncludeContextXml()) ? null : true);
        // The sense is inverted here: true passes null, while false and null both pass false, so
        // an unset singleWar ends up as singleWar = false.
        updateTaskProperty(closableBlock, buildPropertiesMap, "singleWar", BooleanUtils.isTrue(warBuild.isSingleWar()) ? null : false);
        updateTaskProperty(closableBlock, buildPropertiesMap, "appProperties", StringUtils.isBlank(warBuild.getAppProperties()) ? null : new StringBuilder(warBuild.getAppProperties()));
        updateTaskProperty(closableBlock, buildPropertiesMap, "webXmlPath", warBuild.getWebXml() != null ? StudioFiles.toUnix(warBuild.getWebXml()) : null);
        String appHomeDeployDir = warBuild.getAppHome();
        // the default app home is not written to the task on platform 7.2+
        if (PlatformVersion.platform_7_2_plus(getProject()) && "${app.home}".equals(warBuild.getAppHome())) {
            // Below 7.2 the value, "${app.home}" included, is passed through unchanged.
            appHomeDeployDir = null;
        }
        updateTaskProperty(closableBlock, buildPropertiesMap, "appHome", appHomeDeployDir);
        updateTaskProperty(closableBlock, buildPropertiesMap, "coreContextXmlPath", warBuild.getCoreContextXml() != null ? StudioFiles.toUnix(warBuild.getCoreContextXml()) : null);
        updateTaskProperty(closableBlock, buildPropertiesMap, "logbackConfigurationFile", warBuild.getLogbackConfigFile() != null ? StudioFiles.toUnix(warBuild.getLogbackConfigFile()) : null);

        StudioProject studioProject = StudioProject.getInstance(getProject());

        // polymerBuildDir is set only for a React-based front client and is otherwise left
        // untouched.
        if (studioProject.isFrontClient() && studioProject.getFrontProject().isReactBased()) {
            updateTaskProperty(closableBlock, buildPropertiesMap, "polymerBuildDir", ".");
        }
    }
}
