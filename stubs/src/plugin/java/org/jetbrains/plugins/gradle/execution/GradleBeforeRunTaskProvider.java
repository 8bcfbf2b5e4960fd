// Stand-in for the IntelliJ Gradle plug-in's org.jetbrains.plugins.gradle.execution.GradleBeforeRunTaskProvider
// (not served): the before-run step, under the id the code looks it up by, that runs a run's Gradle tasks
// through ExternalSystemUtil.runTask and lets the launch go on only when they succeed (this host runs no
// Gradle, so they fail). PluginHost registers it on the before-run steps' point, as the Gradle plug-in does.
package org.jetbrains.plugins.gradle.execution;

import com.intellij.execution.BeforeRunTaskProvider;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemBeforeRunTask;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.task.TaskCallback;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.util.Key;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class GradleBeforeRunTaskProvider extends BeforeRunTaskProvider<ExternalSystemBeforeRunTask> {
    public static final Key<ExternalSystemBeforeRunTask> ID = Key.create("Gradle.BeforeRunTask");

    @Override
    public Key<ExternalSystemBeforeRunTask> getId() {
        return ID;
    }

    @Override
    public String getName() {
        return "Gradle";
    }

    @Override
    public ExternalSystemBeforeRunTask createTask(@NotNull RunConfiguration runConfiguration) {
        return new ExternalSystemBeforeRunTask(ID, GradleConstants.SYSTEM_ID);
    }

    @Override
    public boolean executeTask(@NotNull DataContext context, @NotNull RunConfiguration configuration,
                               @NotNull ExecutionEnvironment env, @NotNull ExternalSystemBeforeRunTask task) {
        AtomicBoolean succeeded = new AtomicBoolean();
        ExternalSystemUtil.runTask(task.getTaskExecutionSettings(), "Run", env.getProject(), GradleConstants.SYSTEM_ID,
                new TaskCallback() {
                    @Override
                    public void onSuccess() {
                        succeeded.set(true);
                    }

                    @Override
                    public void onFailure() {
                    }
                }, ProgressExecutionMode.IN_BACKGROUND_ASYNC);
        return succeeded.get();
    }
}
