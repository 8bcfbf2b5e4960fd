/*
 * Keeps the buildUberJar task in the project's Gradle build script in line with an UberJar
 * settings object by editing the Groovy PSI tree inside run. A null UberJar removes the whole task
 * statement. Otherwise the task is created from a template when it is absent, the assignments
 * already in its closure are collected, and each setting is passed to updateTaskProperty as a
 * value or as null. Ports equal to 8079, 8080 and 8081 are first set to zero on the model, and a
 * zero port is then passed on as null.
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

    private static final String BUILD_UBER_JAR_TASK_TEMPLATE = "\n" +
            "task buildUberJar(type: CubaUberJarBuilding) {\n" +
            "}";

    private static final String BUILD_UBER_JAR = "buildUberJar";

    /**
     * Null means the task is removed from the script rather than written.
     */
    private final UberJar uberJar;

    public UberJarBuildWriter(Project project, @Nullable UberJar uberJar) {
        super(project);
        this.uberJar = uberJar;
    }

    @Override
    protected void run(@NotNull Result result) {
        GrClosableBlock buildUberJarBlock = ProjectParseHelper.getTaskClosableBlock(buildGradle, BUILD_UBER_JAR);
        if (uberJar == null) {
            if (buildUberJarBlock != null) {
                // Climbs from the closure to the enclosing application statement, the whole task
                // buildUberJar(...) {} call, so the task name and type are deleted along with the
                // body.
                GroovyPsiElement currentParent = buildUberJarBlock;
                while (!(currentParent instanceof GrApplicationStatement)) {
                    currentParent = (GroovyPsiElement) currentParent.getParent();
                }

                currentParent.delete();
            }
            return;
        } else {
            // default ports are not written to the task
            if (uberJar.getCorePort() == 8079) {
                // These setters change the UberJar instance given to the constructor, so after run
                // the caller sees 0 in place of the default port.
                uberJar.setCorePort(0);
            }

            if (uberJar.getWebPort() == 8080) {
                uberJar.setWebPort(0);
            }

            if (uberJar.getPortalPort() == 8081) {
                uberJar.setPortalPort(0);
            }
        }

        if (buildUberJarBlock == null) {
            GrApplicationStatement buildUberJar = (GrApplicationStatement) groovyPsiElementFactory.createStatementFromText(BUILD_UBER_JAR_TASK_TEMPLATE);
            // The first argument of the added statement is the buildUberJar(type: ...) call, and
            // that call's first closure argument is the empty block from the template, which the
            // updates below then fill.
            buildUberJarBlock = ((GrMethodCallExpression) ((GrApplicationStatement) buildGradle.add(buildUberJar)).getArgumentList().getAllArguments()[0]).getClosureArguments()[0];
        }

        // These existing assignments go to every updateTaskProperty call in updateBuildUberJar.
        Map<String, GrExpression> configMap = ProjectParseHelper.getAssignments(buildUberJarBlock);
        updateBuildUberJar(buildUberJarBlock, configMap);
    }

    private void updateBuildUberJar(GrClosableBlock closableBlock, Map<String, GrExpression> buildPropertiesMap) {
        updateTaskProperty(closableBlock, buildPropertiesMap, "coreJettyEnvPath", uberJar.getCustomJettyEnvironmentXml() != null ? StudioFiles.toUnix(uberJar.getCustomJettyEnvironmentXml()) : null);
        updateTaskProperty(closableBlock, buildPropertiesMap, "corePort", uberJar.getCorePort() != 0 ? uberJar.getCorePort() : null);
        updateTaskProperty(closableBlock, buildPropertiesMap, "webPort", uberJar.getWebPort() != 0 ? uberJar.getWebPort() : null);
        updateTaskProperty(closableBlock, buildPropertiesMap, "portalPort", uberJar.getPortalPort() != 0 ? uberJar.getPortalPort() : null);
        updateTaskProperty(closableBlock, buildPropertiesMap, "logbackConfigurationFile", uberJar.getLogbackConfigFile() != null ? StudioFiles.toUnix(uberJar.getLogbackConfigFile()) : null);
        // Only an explicit true is passed as true; false and null both pass null.
        updateTaskProperty(closableBlock, buildPropertiesMap, "singleJar", BooleanUtils.isTrue(uberJar.isSingleUberJar()) ? true : null);
        updateTaskProperty(closableBlock, buildPropertiesMap, "appProperties", StringUtils.isBlank(uberJar.getAppProperties()) ? null : new StringBuilder(uberJar.getAppProperties()));
        StudioProject studioProject = StudioProject.getInstance(getProject());

        // polymerBuildDir is touched only for a React-based front client; in every other case it
        // is left as it stands in the script.
        if (studioProject.isFrontClient() && studioProject.getFrontProject().isReactBased()) {
            updateTaskProperty(closableBlock, buildPropertiesMap, "polymerBuildDir", ".");
        }
    }
}
