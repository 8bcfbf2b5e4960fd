/*
 * Keeps the buildWar task in the Groovy build script in step with a WarBuild settings object. With
 * no settings, an existing task's whole statement is deleted. Otherwise the task is created from a
 * template if it is absent, the assignments already in its closure are collected, and each
 * property value, or null, is handed to the inherited updateTaskProperty. The buildGradle file and
 * groovyPsiElementFactory come from AbstractTaskWriter.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.WarBuild;
import com.telsaria.studio.backend.util.StudioFiles;
import com.intellij.openapi.application.Result;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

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
    /**
     * Empty task declaration of type CubaWarBuilding; updateBuildWar fills its closure afterwards.
     */
    private static final String BUILD_WAR_TASK_TEMPLATE = "\ntask buildWar(type: CubaWarBuilding) {\n}";
    private static final String BUILD_WAR = "buildWar";

    /**
     * Null means the buildWar task should be removed from the script.
     */
    private WarBuild warBuild;

    public WarBuildWriter(@NotNull Project project, WarBuild warBuild) {
        super(project);
        this.warBuild = warBuild;
    }

    @Override
    protected void run(@NotNull Result result) {
        GrClosableBlock buildWarClosableBlock = ProjectParseHelper.getTaskClosableBlock(buildGradle, BUILD_WAR);

        // Climbs from the closure up to the enclosing application statement, the whole task call,
        // so that deleting removes the declaration and not only its body; the loop relies on such
        // an ancestor existing.
        if (warBuild == null && buildWarClosableBlock != null) {
            GroovyPsiElement closableBlock = buildWarClosableBlock;
            while (!(closableBlock instanceof GrApplicationStatement)) {
                closableBlock = (GroovyPsiElement) closableBlock.getParent();
            }
            closableBlock.delete();
            return;
        }
        // No settings and no task: nothing to change.
        if (warBuild == null) {
            return;
        }

        if (buildWarClosableBlock == null) {
            // If the last element of the file does not already end in a blank line, a line
            // terminator is added first so the new task is set apart from the preceding content.
            PsiElement lastElement = buildGradle.getChildren()[buildGradle.getChildren().length - 1];
            if (!lastElement.getText().endsWith("\n\n")) {
                buildGradle.add(groovyPsiElementFactory.createLineTerminator(1));
            }
            GrApplicationStatement buildWarStatement =
                    (GrApplicationStatement) groovyPsiElementFactory.createStatementFromText(BUILD_WAR_TASK_TEMPLATE);
            GrApplicationStatement psiElement = ((GrApplicationStatement) buildGradle.add(buildWarStatement));

            // Relies on the template's shape: the first argument of the added statement is the
            // buildWar(type: ...) call, and its first closure argument is the empty block.
            buildWarClosableBlock = ((GrMethodCallExpression) psiElement.getArgumentList().getAllArguments()[0]).getClosureArguments()[0];
        }

        Map<String, GrExpression> buildWarAssignments = ProjectParseHelper.getAssignments(buildWarClosableBlock);

        updateBuildWar(buildWarClosableBlock, buildWarAssignments);
    }

    private void updateBuildWar(GrClosableBlock closableBlock, Map<String, GrExpression> assignments) {
        // BooleanUtils treats null as neither true nor false. So includeJdbcDriver false gives
        // null, while true or null gives true; singleWar true gives null, while false or null
        // gives false.
        updateTaskProperty(closableBlock, assignments, "includeJdbcDriver",
                BooleanUtils.isFalse(warBuild.isIncludeJdbcDriver()) ? null : true);
        updateTaskProperty(closableBlock, assignments, "includeContextXml",
                BooleanUtils.isFalse(warBuild.isIncludeContextXml()) ? null : true);
        updateTaskProperty(closableBlock, assignments, "singleWar",
                BooleanUtils.isTrue(warBuild.isSingleWar()) ? null : false);
        // Blank or null text gives null; otherwise the text is passed wrapped in a StringBuilder.
        // File paths are passed through StudioFiles.toUnix when they are set.
        updateTaskProperty(closableBlock, assignments, "appProperties", StringUtils.isBlank(warBuild.getAppProperties())
                ? null : new StringBuilder(warBuild.getAppProperties()));
        updateTaskProperty(closableBlock, assignments, "webXmlPath", warBuild.getWebXml() != null
                ? StudioFiles.toUnix(warBuild.getWebXml()) : null);
        updateTaskProperty(closableBlock, assignments, "appHome", warBuild.getAppHome());
        updateTaskProperty(closableBlock, assignments, "coreContextXmlPath", warBuild.getCoreContextXml() != null
                ? StudioFiles.toUnix(warBuild.getCoreContextXml()) : null);
        updateTaskProperty(closableBlock, assignments, "logbackConfigurationFile", warBuild.getLogbackConfigFile() != null
                ? StudioFiles.toUnix(warBuild.getLogbackConfigFile()) : null);

        StudioProject studioProject = StudioProject.getInstance(getProject());
        // polymerBuildDir is written only for a React-based front client; in every other case it
        // is left untouched, so any existing assignment stays.
        if (studioProject.isFrontClient() && studioProject.getFrontProject().isReactBased()) {
            updateTaskProperty(closableBlock, assignments, "polymerBuildDir", ".");
        }
    }
}
