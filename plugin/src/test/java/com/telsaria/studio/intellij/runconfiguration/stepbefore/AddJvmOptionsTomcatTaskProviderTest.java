/*
 * Checks that the Tomcat add-JVM-options step is registered under its key, and that running it
 * twice puts the studio's options line into the setenv script only once. The test builds a plugin
 * host over a temporary project directory. It lays out a Tomcat bin directory with a one-line
 * setenv script and points the studio project at that Tomcat. It then creates a configuration of
 * the cubaTomcatConfiguration type and builds the step's task and an execution environment for it.
 * Finally it runs the step twice and compares the script's whole text.
 */
package com.telsaria.studio.intellij.runconfiguration.stepbefore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.execution.BeforeRunTaskProvider;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.SystemInfo;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.runconfiguration.CubaProgramRunner;
import com.telsaria.studio.intellij.runconfiguration.stepbefore.AddJvmOptionsTomcatTaskProvider.AddJvmOptionsBeforeRunTask;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared before-run step of a CUBA run configuration that adds the studio's options line to the project
 * Tomcat's setenv script, once.
 */
@Tag("ide")
class AddJvmOptionsTomcatTaskProviderTest {
    @TempDir
    Path projectDir;

    /**
     * The host registers under this disposable, and tearDown disposes it, so the host's project
     * does not outlive the test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void theDeclaredStepAppendsTheOptionsLineToSetenvOnce() throws Exception {
        Project project = new PluginHost(projectDir, root).getProject();
        Path bin = Files.createDirectories(projectDir.resolve("deploy/tomcat/bin"));
        // The script name follows the running OS, setenv.bat on Windows and setenv.sh elsewhere,
        // so the step is expected to edit the one for the current OS.
        Path setenv = bin.resolve(SystemInfo.isWindows ? "setenv.bat" : "setenv.sh");
        // The script holds one line with no trailing newline, so the expected text has a single
        // "\n" between the old line and the options line.
        Files.write(setenv, "CATALINA_OPTS=-Xmx512m".getBytes(StandardCharsets.UTF_8));
        // The Tomcat path is the parent of bin, not bin itself.
        StudioProject.getInstance(project).setTomcatPath(projectDir.resolve("deploy/tomcat").toString());

        BeforeRunTaskProvider<AddJvmOptionsBeforeRunTask> provider =
                BeforeRunTaskProvider.getProvider(project, AddJvmOptionsTomcatTaskProvider.Companion.getKEY());
        assertNotNull(provider, "the step is not declared");
        ConfigurationFactory factory = ConfigurationTypeUtil.findConfigurationType("cubaTomcatConfiguration")
                .getConfigurationFactories()[0];
        RunnerAndConfigurationSettings settings = RunManager.getInstance(project).createConfiguration("app", factory);
        AddJvmOptionsBeforeRunTask task = provider.createTask(settings.getConfiguration());
        assertNotNull(task);
        ExecutionEnvironment env = new ExecutionEnvironment(DefaultRunExecutor.getRunExecutorInstance(),
                new CubaProgramRunner(), settings, project);
        // The context answers only the project key and gives null for any other id.
        DataContext context = dataId -> CommonDataKeys.PROJECT.is(dataId) ? project : null;

        // Both runs must report success.
        assertTrue(provider.executeTask(context, settings.getConfiguration(), env, task));
        // This second run must change nothing, because the text check below allows the options
        // line only once.
        assertTrue(provider.executeTask(context, settings.getConfiguration(), env, task));

        String opts = AddJvmOptionsTomcatTaskProvider.Companion.getStudioOpts();
        // The expected text is the original line, one newline, then the options text from the
        // provider's companion, with nothing after it.
        assertEquals("CATALINA_OPTS=-Xmx512m\n" + opts, new String(Files.readAllBytes(setenv), StandardCharsets.UTF_8));
    }
}
