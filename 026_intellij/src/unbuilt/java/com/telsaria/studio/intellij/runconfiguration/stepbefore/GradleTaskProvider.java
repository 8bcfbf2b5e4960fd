/*
 * Lets before-run providers run named Gradle tasks by borrowing the IDE's own Gradle before-run
 * provider. executeGradleTasks looks that provider up, makes a fresh Gradle task for the
 * configuration, fills in the task names and the project path, and runs it, returning the
 * provider's result.
 */
package com.telsaria.studio.intellij.runconfiguration.stepbefore;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.BeforeRunTaskProvider;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemBeforeRunTask;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.execution.GradleBeforeRunTaskProvider;

public abstract class GradleTaskProvider<T extends BeforeRunTask<T>> extends StudioTaskProvider<T> {
    /**
     * Returns false without running anything if the Gradle provider or its task cannot be
     * obtained; each such case writes a log-only notification.
     */
    protected boolean executeGradleTasks(@NotNull Project project, DataContext context, @NotNull RunConfiguration configuration, @NotNull ExecutionEnvironment env,
                                         @NotNull List<String> taskNames) {
        BeforeRunTaskProvider<ExternalSystemBeforeRunTask> provider =
                BeforeRunTaskProvider.getProvider(project, GradleBeforeRunTaskProvider.ID);
        if (provider == null) {
            CubaNotificationsManager.showLogOnlyNotification("Cannot get BeforeRunTaskProvider<ExternalSystemBeforeRunTask>");
            return false;
        }
        ExternalSystemBeforeRunTask task = provider.createTask(configuration);
        if (task == null) {
            CubaNotificationsManager.showLogOnlyNotification("Cannot create ExternalSystemBeforeRunTask");
            return false;
        }

        ExternalSystemTaskExecutionSettings taskExecutionSettings = task.getTaskExecutionSettings();
        // Replaces any task names the new task had with exactly the given list.
        taskExecutionSettings.setTaskNames(taskNames);
        // The path comes from the StudioProject of the environment's project, not from the project
        // argument, so Gradle runs in that project's directory.
        taskExecutionSettings.setExternalProjectPath(
                StudioProject.getInstance(env.getProject()).getPath()
        );
        return provider.executeTask(context, configuration, env, task);
    }
}
