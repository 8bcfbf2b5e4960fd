// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.util.ExternalSystemUtil
// (external-system API, not in kotlin-compiler): only the members the callers use. invokeLater runs
// the task later on the application's event thread unless the project is gone by then. Refreshing
// a project (refreshProject, refreshProjects) and running its tasks is the work of the external system's plug-in (Gradle's), which
// this host does not have: both report failure to their callback, as nothing was refreshed or run (a task run
// is logged with its task names).
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.externalSystem.importing.ImportSpec;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback;
import com.intellij.openapi.externalSystem.task.TaskCallback;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExternalSystemUtil {
    private ExternalSystemUtil() {
    }

    public static void invokeLater(@NotNull Project project, @NotNull Runnable task) {
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!project.isDisposed()) {
                task.run();
            }
        });
    }

    public static void invokeLater(@NotNull Project project, @NotNull ModalityState modalityState, @NotNull Runnable task) {
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!project.isDisposed()) {
                task.run();
            }
        }, modalityState);
    }

    public static void refreshProject(@NotNull Project project, @NotNull ProjectSystemId externalSystemId,
                                      @NotNull String externalProjectPath,
                                      @NotNull ExternalProjectRefreshCallback callback, boolean isPreviewMode,
                                      @NotNull ProgressExecutionMode progressExecutionMode, boolean reportRefreshError) {
        callback.onFailure("No " + externalSystemId + " plug-in to refresh " + externalProjectPath + " with", null);
    }

    public static void refreshProjects(@NotNull ImportSpec spec) {
        ExternalProjectRefreshCallback callback = spec.getCallback();
        if (callback != null) {
            callback.onFailure("No " + spec.getExternalSystemId() + " plug-in to refresh the project with", null);
        }
    }

    public static void refreshProjects(@NotNull ImportSpecBuilder specBuilder) {
        refreshProjects(specBuilder.build());
    }

    public static void runTask(@NotNull ExternalSystemTaskExecutionSettings taskSettings, @NotNull String executorId,
                               @NotNull Project project, @NotNull ProjectSystemId externalSystemId,
                               @Nullable TaskCallback callback, @NotNull ProgressExecutionMode progressExecutionMode) {
        Logger.getInstance(ExternalSystemUtil.class).warn("No " + externalSystemId + " plug-in to run "
                + taskSettings.getTaskNames() + " in " + taskSettings.getExternalProjectPath());
        if (callback != null) {
            callback.onFailure();
        }
    }
}
