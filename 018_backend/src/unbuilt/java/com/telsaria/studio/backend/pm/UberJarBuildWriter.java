/*
 * Keeps the buildUberJar task in the project's build.gradle in step with an UberJar settings
 * object. run locates the task's closure through projectParseHelper. With no settings it deletes
 * the whole task statement. Otherwise it creates the task from a template when it is absent, then
 * hands the closure and its current assignments to updateBuildUberJar, which writes each property
 * through updateTaskProperty and passes null for values left at their defaults.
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
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrApplicationStatement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;

public class UberJarBuildWriter extends AbstractTaskWriter {

    private static final String BUILD_UBER_JAR_TASK_TEMPLATE = "\n" +
            "task buildUberJar(type: CubaUberJarBuilding) {\n" +
            "}";

    private static final String BUILD_UBER_JAR = "buildUberJar";

    private final UberJar uberJar;

    public UberJarBuildWriter(Project project, UberJar uberJar) {
        super(project);
        this.uberJar = uberJar;
    }

    @Override
    protected void run(@NotNull Result result) {
        GrClosableBlock task = projectParseHelper.getTaskClosableBlock(buildGradle, BUILD_UBER_JAR);
        if (uberJar == null) {
            if (task != null) {
                GroovyPsiElement parent = task;
                // The closure sits inside the task's call expression, so the loop climbs parents
                // to the enclosing application statement and deletes all of it, not just the
                // braces.
                while (!(parent instanceof GrApplicationStatement)) {
                    parent = (GroovyPsiElement) parent.getParent();
                }
                parent.delete();
            }
            return;
        }

        // default ports are left out of the task
        if (uberJar.getCorePort() == 8079) {
            // This changes the passed UberJar itself: a core port of 8079 becomes 0, and
            // updateBuildUberJar then passes null for corePort.
            uberJar.setCorePort(0);
        }
        if (uberJar.getWebPort() == 8080) {
            uberJar.setWebPort(0);
        }
        if (uberJar.getPortalPort() == 8081) {
            uberJar.setPortalPort(0);
        }

        if (task == null) {
            GrApplicationStatement grApplicationStatement =
                    (GrApplicationStatement) groovyPsiElementFactory.createStatementFromText(BUILD_UBER_JAR_TASK_TEMPLATE);
            // add returns the element actually inserted into the file, so navigation continues
            // from it rather than from the template copy.
            grApplicationStatement = (GrApplicationStatement) buildGradle.add(grApplicationStatement);
            // In task buildUberJar(type: ...) { } the only argument is the call buildUberJar(...),
            // and its first closure argument is the empty block that receives the properties.
            GrMethodCallExpression argumentList = (GrMethodCallExpression) (grApplicationStatement.getArgumentList().getAllArguments())[0];
            task = argumentList.getClosureArguments()[0];
        }

        // The existing assignments are read once and shared by every updateTaskProperty call.
        Map<String, GrExpression> assignments = projectParseHelper.getAssignments(task);
        updateBuildUberJar(task, assignments);

    }

    private void updateBuildUberJar(GrClosableBlock task, Map<String, GrExpression> assignments) {
        updateTaskProperty(task, assignments, "coreJettyEnvPath",
                uberJar.getCustomJettyEnvironmentXml() != null ? StudioFiles.toUnix(uberJar.getCustomJettyEnvironmentXml()) : null);
        updateTaskProperty(task, assignments, "corePort", uberJar.getCorePort() != 0 ? uberJar.getCorePort() : null);
        updateTaskProperty(task, assignments, "webPort", uberJar.getWebPort() != 0 ? uberJar.getWebPort() : null);
        updateTaskProperty(task, assignments, "portalPort", uberJar.getPortalPort() != 0 ? uberJar.getPortalPort() : null);
        updateTaskProperty(task, assignments, "logbackConfigurationFile",
                uberJar.getLogbackConfigFile() != null ? StudioFiles.toUnix(uberJar.getLogbackConfigFile()) : null);
        updateTaskProperty(task, assignments, "singleJar",
                BooleanUtils.isTrue(uberJar.isSingleUberJar()) ? true : null);
        updateTaskProperty(task, assignments, "appProperties",
                StringUtils.isBlank(uberJar.getAppProperties()) ? null : new StringBuilder(uberJar.getAppProperties()));

        StudioProject studioProject = StudioProject.getInstance(getProject());
        // polymerBuildDir is set to "." only for a React-based front client; otherwise it is left
        // untouched.
        if (studioProject.isFrontClient() && studioProject.getFrontProject().isReactBased()) {
            updateTaskProperty(task, assignments, "polymerBuildDir", ".");
        }
    }
}
