/*
 * Base class for studio before-run steps that run Gradle tasks. executeGradleTasks does not run
 * Gradle itself. It looks up the Gradle before-run provider registered in the IDE and has it
 * create a task for the configuration. It then fills in the task names and the project path, and
 * hands the task back to that same provider to execute. If the provider or the task cannot be
 * obtained, it writes a log-only notification and returns false, which fails the step.
 */
package com.telsaria.studio.intellij.runconfiguration.stepbefore;

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.BeforeRunTaskProvider;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemBeforeRunTask;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.execution.GradleBeforeRunTaskProvider;

public abstract class GradleTaskProvider<T extends BeforeRunTask<T>> extends StudioTaskProvider<T> {

    protected boolean executeGradleTasks(@NotNull Project project, DataContext context,
                                      @NotNull RunConfiguration configuration,
                                      @NotNull ExecutionEnvironment env,
                                      @NotNull List<String> commands) {
        // Looks up the Gradle provider by its id.
        BeforeRunTaskProvider<ExternalSystemBeforeRunTask> provider =
                BeforeRunTaskProvider.getProvider(
                        project, GradleBeforeRunTaskProvider.ID);
        // Without the Gradle provider there is nothing to run the tasks, so the step fails.
        if (provider == null) {
            CubaNotificationsManager.showLogOnlyNotification("Cannot get BeforeRunTaskProvider<ExternalSystemBeforeRunTask>");
            return false;
        }

        // The Gradle provider may refuse to create a task for this configuration and return null.
        ExternalSystemBeforeRunTask beforeRunTask = provider.createTask(configuration);

        if (beforeRunTask == null) {
            CubaNotificationsManager.showLogOnlyNotification("Cannot create ExternalSystemBeforeRunTask");
            return false;
        }

        // The names are passed exactly as the caller listed them.
        beforeRunTask.getTaskExecutionSettings().setTaskNames(commands);
        // Gradle is pointed at the project's base directory, so the build found there decides what
        // each task name means.
        beforeRunTask.getTaskExecutionSettings().setExternalProjectPath(env.getProject().getBasePath());

        return provider.executeTask(context, configuration, env, beforeRunTask);
    }
}
