package com.telsaria.studio.intellij.runconfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.execution.BeforeRunTaskProvider;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemBeforeRunTask;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.SystemInfo;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom.Attribute;
import org.jdom.AttributeType;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.execution.GradleBeforeRunTaskProvider;
import org.jetbrains.plugins.gradle.util.GradleConstants;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared "CUBA Application" run configuration type creates the project's configuration through its
 * factory, and the declared start action runs it through the host: the before-run steps the factory adds run
 * (the Gradle ones ask the IDE's Gradle plug-in, stood in for here, for deploy and cleanConf), then the
 * declared runner starts the project's Tomcat as "catalina.sh jpda run" in its bin folder with the
 * configuration's JDK as JAVA_HOME.
 */
@Tag("ide")
class CubaRunConfigurationTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /** The IDE's Gradle plug-in's before-run provider (not in the host): it notes the Gradle tasks asked for. */
    private static class GradleTasks extends BeforeRunTaskProvider<ExternalSystemBeforeRunTask> {
        final List<List<String>> asked = new CopyOnWriteArrayList<>();

        @Override
        public Key<ExternalSystemBeforeRunTask> getId() {
            return GradleBeforeRunTaskProvider.ID;
        }

        @Override
        public String getName() {
            return "Gradle";
        }

        @Override
        public ExternalSystemBeforeRunTask createTask(@NotNull RunConfiguration runConfiguration) {
            return new ExternalSystemBeforeRunTask(GradleBeforeRunTaskProvider.ID, GradleConstants.SYSTEM_ID);
        }

        @Override
        public boolean executeTask(@NotNull DataContext context, @NotNull RunConfiguration configuration,
                                   @NotNull ExecutionEnvironment env, @NotNull ExternalSystemBeforeRunTask task) {
            asked.add(task.getTaskExecutionSettings().getTaskNames());
            return true;
        }
    }

    @Test
    void theStartActionRunsTheStepsThenStartsTomcat() throws Exception {
        assumeFalse(SystemInfo.isWindows);
        Path bin = Files.createDirectories(projectDir.resolve("deploy/tomcat/bin"));
        Path catalina = bin.resolve("catalina.sh");
        Files.write(catalina, ("#!/bin/sh\necho \"$PWD|$JAVA_HOME|$*\" > ../started.txt\necho \"Transport: socket\"\n")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(catalina.toFile().setExecutable(true));
        PluginHost host = new PluginHost(projectDir, root);
        StudioProject studioProject = StudioProject.getInstance(host.getProject());
        studioProject.setArtifactGroup("com.demo");
        studioProject.setBaseProjectsGroup(new BaseProjectsGroup("cuba", PlatformVersion.LAST_KNOWN_VERSION,
                PlatformVersion.LAST_KNOWN_VERSION, List.of(), List.of(), null));
        studioProject.setTomcatPath(projectDir.resolve("deploy/tomcat").toString());
        studioProject.setTomcatPort("1");
        GradleTasks gradle = new GradleTasks();
        ApplicationManager.getApplication().getExtensionArea()
                .getExtensionPoint(BeforeRunTaskProvider.EP_NAME.getName()).registerExtension(gradle, root);

        CubaRunConfigurationType.createDefaultConfigurationForProjectIfNotExists(host.getProject());
        RunnerAndConfigurationSettings settings = RunManager.getInstance(host.getProject()).findConfigurationByName("CUBA Application");
        assertNotNull(settings);
        // a stored configuration whose JDK is the project's
        Element stored = new Element("configuration");
        stored.setAttribute(new Attribute("jdk", "#USE_PROJECT_JDK", AttributeType.UNDECLARED, Namespace.NO_NAMESPACE));
        settings.getConfiguration().readExternal(stored);

        assertTrue(host.runAction("start", null, -1));

        Path started = projectDir.resolve("deploy/tomcat/started.txt");
        for (int i = 0; i < 300 && !Files.exists(started); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(List.of("deploy"), List.of("cleanConf")), gradle.asked);
        String javaHome = ProjectRootManager.getInstance(host.getProject()).getProjectSdk().getHomePath();
        assertEquals(bin.toRealPath() + "|" + javaHome + "|jpda run",
                new String(Files.readAllBytes(started), StandardCharsets.UTF_8).trim());
    }
}
