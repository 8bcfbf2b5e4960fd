/*
 * Keeps the buildUberJar task in the Groovy build script in step with UberJar settings. With null
 * settings, an existing task's whole statement is deleted. Otherwise, ports equal to 8079, 8080 or
 * 8081 are reset to 0 on the given settings object. The task is then created from a template if
 * absent, and each property, or null, is handed with the closure's existing assignments to the
 * inherited updateTaskProperty.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.UberJar;
import com.telsaria.studio.backend.util.StudioFiles;
import com.intellij.openapi.application.Result;
import com.intellij.openapi.project.Project;

import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrApplicationStatement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;

public class UberJarBuildWriter extends AbstractTaskWriter {

    /**
     * Null means the buildUberJar task should be removed.
     */
    private final UberJar uberJar;

    private static final String BUILD_UBER_JAR_TASK_TEMPLATE = "\n" +
            "task buildUberJar(type: CubaUberJarBuilding) {\n" +
            "}";

    private static final String BUILD_UBER_JAR = "buildUberJar";

    public UberJarBuildWriter(Project project, @Nullable UberJar uberJar) {
        super(project);

        this.uberJar = uberJar;
    }

    @Override
    protected void run(@NotNull Result result) {
        GrClosableBlock buildUberJarClosableBlock = projectParseHelper.getTaskClosableBlock(buildGradle, BUILD_UBER_JAR);

        if (uberJar == null && buildUberJarClosableBlock != null) {
            GroovyPsiElement closableBlock = buildUberJarClosableBlock;
            // Climbs to the enclosing application statement so the whole task call is deleted, not
            // just its closure.
            while (!(closableBlock instanceof GrApplicationStatement)) {
                closableBlock = (GroovyPsiElement)closableBlock.getParent();
            }
            closableBlock.delete();
            return;
        }
        if (uberJar == null) {
            return;
        }

        // Changes the caller's UberJar object itself. Example: webPort 8080 becomes 0 and is then
        // passed as null below, while 9090 is kept and written as 9090.
        if (uberJar.getCorePort() == 8079) {
            uberJar.setCorePort(0);
        }
        if (uberJar.getWebPort() == 8080) {
            uberJar.setWebPort(0);
        }
        if (uberJar.getPortalPort() == 8081) {
            uberJar.setPortalPort(0);
        }

        // The new statement is appended with no extra line terminator before it.
        if (buildUberJarClosableBlock == null) {
            GrApplicationStatement buildUberStatement =
                    (GrApplicationStatement) groovyPsiElementFactory.createStatementFromText(BUILD_UBER_JAR_TASK_TEMPLATE);
            GrApplicationStatement psiElement = ((GrApplicationStatement) buildGradle.add(buildUberStatement));

            // Relies on the template's shape: the first argument is the call carrying the type
            // argument, and its first closure argument is the empty block.
            buildUberJarClosableBlock = ((GrMethodCallExpression) psiElement.getArgumentList().getAllArguments()[0]).getClosureArguments()[0];
        }

        Map<String, GrExpression> buildUberJarAssignments = projectParseHelper.getAssignments(buildUberJarClosableBlock);

        updateBuildUberJar(buildUberJarClosableBlock, buildUberJarAssignments);
    }

    private void updateBuildUberJar(GrClosableBlock closableBlock, Map<String, GrExpression> assignments) {
        updateTaskProperty(closableBlock, assignments, "coreJettyEnvPath", uberJar.getCustomJettyEnvironmentXml() != null
                ? StudioFiles.toUnix(uberJar.getCustomJettyEnvironmentXml()) : null);
        // A port of 0, set above or given by the caller, goes in as null.
        updateTaskProperty(closableBlock, assignments, "corePort", uberJar.getCorePort() != 0
                ? uberJar.getCorePort() : null);
        updateTaskProperty(closableBlock, assignments, "webPort", uberJar.getWebPort() != 0
                ? uberJar.getWebPort() : null);
        updateTaskProperty(closableBlock, assignments, "portalPort", uberJar.getPortalPort() != 0
                ? uberJar.getPortalPort() : null);
        updateTaskProperty(closableBlock, assignments, "logbackConfigurationFile", uberJar.getLogbackConfigFile() != null
                ? StudioFiles.toUnix(uberJar.getLogbackConfigFile()) : null);
        // Only Boolean.TRUE gives true; false or null gives null.
        updateTaskProperty(closableBlock, assignments, "singleJar",
                BooleanUtils.isTrue(uberJar.isSingleUberJar()) ? true : null);
        // Blank text gives null; otherwise the text goes in wrapped in a StringBuilder.
        updateTaskProperty(closableBlock, assignments, "appProperties", StringUtils.isBlank(uberJar.getAppProperties())
                ? null : new StringBuilder(uberJar.getAppProperties()));

        StudioProject studioProject = StudioProject.getInstance(getProject());
        // polymerBuildDir is set only for a React-based front client and is otherwise left as it
        // is.
        if (studioProject.isFrontClient() && studioProject.getFrontProject().isReactBased()) {
            updateTaskProperty(closableBlock, assignments, "polymerBuildDir", ".");
        }
    }
}
