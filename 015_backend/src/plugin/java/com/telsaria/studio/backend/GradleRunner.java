/*
 * Runs Gradle tasks for the project at the path held by StudioProject through the IDE's
 * external-system runner, and stops the Gradle daemon with the project's wrapper script. Gradle's
 * own command-line parser reads a task string and splits it into task names, script options and -D
 * system properties before ExternalSystemUtil.runTask receives them. Every overload funnels into
 * the three-argument runGradleTask, which defaults to no callback and background-async mode. The
 * future variant turns the callback into a CompletableFuture.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.task.TaskCallback;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.execution.ParametersListUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang.SystemUtils;
import org.gradle.cli.CommandLineParser;
import org.gradle.cli.ParsedCommandLine;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.service.execution.cmd.GradleCommandLineOptionsConverter;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class GradleRunner {
    private final Project project;
    /**
     * Resolved once at construction; its path is the working directory for both task runs and the
     * daemon stop.
     */
    private final StudioProject studioProject;

    public GradleRunner(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
    }

    /**
     * Looks up the runner registered as a project service rather than constructing a new one.
     */
    public static GradleRunner getInstance(Project project) {
        return ServiceManager.getService(project, GradleRunner.class);
    }

    public void runGradleTask(String gradleTask) {
        runGradleTask(gradleTask, null);
    }

    public CompletableFuture<Void> runGradleTaskFuture(String gradleTask) {
        return runGradleTaskFuture(gradleTask, ProgressExecutionMode.IN_BACKGROUND_ASYNC);
    }

    /**
     * The future completes with null on success and exceptionally with a RuntimeException naming
     * the task on failure; only the callback completes it.
     */
    public CompletableFuture<Void> runGradleTaskFuture(String gradleTask, ProgressExecutionMode mode) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        runGradleTask(gradleTask, new TaskCallback() {
            @Override
            public void onSuccess() {
                result.complete(null);
            }

            @Override
            public void onFailure() {
                result.completeExceptionally(new RuntimeException("Gradle task failed: " + gradleTask));
            }
        }, mode);
        return result;
    }

    public void runGradleTask(String gradleTask, @Nullable TaskCallback callback) {
        runGradleTask(gradleTask, callback, ProgressExecutionMode.IN_BACKGROUND_ASYNC);
    }

    public void runGradleTask(String gradleTask, @Nullable TaskCallback callback, ProgressExecutionMode mode) {
        CommandLineParser parser = new CommandLineParser();
        GradleCommandLineOptionsConverter converter = new GradleCommandLineOptionsConverter();
        converter.configure(parser);
        // Splits the string into words shell-style and parses them against the options Gradle
        // knows; for example "clean build -Dfoo=bar --offline" gives extra arguments clean and
        // build plus the options system-prop and offline.
        ParsedCommandLine line = parser.parse(ParametersListUtil.parse(gradleTask, true));
        Map<String, List<String>> options = converter.convert(line, new HashMap<>());
        // System properties are removed from the map so they go to the VM options and are not
        // repeated among the script parameters; foo=bar becomes "-Dfoo=bar", and no -D flags gives
        // an empty string.
        List<String> systemProps = options.remove("system-prop");
        String vmOptions = systemProps == null ? "" : StringUtil.join(systemProps, item -> "-D" + item, " ");
        // Each remaining option becomes --key when it has no values, or one "--key value" pair per
        // value, so an option given twice is passed twice; in the example this yields "--offline".
        String scriptOptions = StringUtil.join(options.entrySet(), entry -> {
            List<String> values = entry.getValue();
            String key = entry.getKey();
            if (values == null || values.isEmpty())
                return "--" + key;
            return StringUtil.join(values, item -> "--" + key + ' ' + item, " ");
        }, " ");
        // Words that are not options are the task names to run.
        List<String> plainTasks = line.getExtraArguments();
        ExternalSystemTaskExecutionSettings settings = new ExternalSystemTaskExecutionSettings();
        settings.setExternalProjectPath(studioProject.getPath());
        settings.setTaskNames(plainTasks);
        settings.setScriptParameters(scriptOptions);
        settings.setVmOptions(vmOptions);
        settings.setExternalSystemIdString(GradleConstants.SYSTEM_ID.toString());
        // The callback may be null, in which case the caller gets no word of the outcome.
        ExternalSystemUtil.runTask(settings, "Run", project, GradleConstants.SYSTEM_ID, callback, mode);
    }

    /**
     * Runs the wrapper's --stop in the project directory, through cmd.exe on Windows, and blocks
     * until it exits; a launch failure or an interruption is shown as an error notification
     * instead of being thrown.
     */
    public void stopDaemon() {
        try {
            List<String> logsCommands = SystemUtils.IS_OS_WINDOWS ?
                    Arrays.asList("cmd.exe", "/c", "gradlew.bat", "--stop") :
                    Arrays.asList("./gradlew", "--stop");
            Process process = new ProcessBuilder(logsCommands)
                    .redirectErrorStream(true)
                    .directory(new File(studioProject.getPath()))
                    .start();
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            CubaNotificationsManager.error("Failed to stop Gradle daemon", null, e, project);
        }
    }

    /**
     * A Gradle task callback that reacts to success only; a failure is left to the task's own report.
     */
    public interface OnTaskSuccessCallback extends TaskCallback {
        @Override
        default void onFailure() {
        }
    }

    /**
     * A Gradle task callback that runs the same code when the task finishes, whether it succeeded
     * or failed.
     */
    public interface SuccessIndependentCallback extends TaskCallback {
        void onFinish();

        @Override
        default void onSuccess() {
            onFinish();
        }

        @Override
        default void onFailure() {
            onFinish();
        }
    }
}
