/*
 * Keeps the StudioProject sync flag in step with external-system RESOLVE_PROJECT tasks. The
 * two-argument start sets the flag, while failure and cancel clear it, and end only logs. Each
 * active handler first looks up the task's project and ignores tasks with no open project or of
 * another type. Failure also resets the StudioProject and publishes the import-failed event on the
 * project message bus, deferred through invokeLater. The other callbacks do nothing.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.backend.events.ProjectDataImportFailedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class CubaExternalTaskListener implements ExternalSystemTaskNotificationListener {

    private static Logger log = Logger.getInstance(CubaExternalTaskListener.class);

    @Override
    public void onQueued(@NotNull ExternalSystemTaskId externalSystemTaskId, String s) {

    }

    @Override
    public void onStart(@NotNull ExternalSystemTaskId externalSystemTaskId) {

    }

    @Override
    public void onStatusChange(@NotNull ExternalSystemTaskNotificationEvent externalSystemTaskNotificationEvent) {

    }

    @Override
    public void onTaskOutput(@NotNull ExternalSystemTaskId externalSystemTaskId, @NotNull String s, boolean b) {

    }

    @Override
    public void onEnd(@NotNull ExternalSystemTaskId id) {
        Project project = id.findProject();
        if (project == null) return;

        if (id.getType() == ExternalSystemTaskType.RESOLVE_PROJECT) {
            // Only logs. The sync flag is cleared by the failure or cancel path here or by the data service,
            // not on end.
            log.info("RESOLVE_PROJECT task end: " + project.getBasePath());
        }
    }

    @Override
    public void onSuccess(@NotNull ExternalSystemTaskId id) {

    }

    @Override
    public void onFailure(@NotNull ExternalSystemTaskId id, @NotNull Exception e) {
        Project project = id.findProject();
        if (project == null) return;

        if (id.getType() == ExternalSystemTaskType.RESOLVE_PROJECT) {

            log.info("RESOLVE_PROJECT task failed: " + project.getBasePath());
            StudioProject.getInstance(project).setSyncInProgress(false);
            // reset is the same call the data service's importData makes before each import.
            StudioProject.getInstance(project).reset();

            // invokeLater runs the publish later on the event dispatch thread, after this callback
            // has returned, so subscribers get the event on that thread and not on the task's
            // thread.
            ApplicationManager.getApplication().invokeLater(() -> {
                project.getMessageBus()
                        .syncPublisher(ProjectDataImportFailedListener.PROJECT_DATA_IMPORT_FAILED_TOPIC)
                        .projectImportFailed();
            });
        }
    }

    @Override
    public void beforeCancel(@NotNull ExternalSystemTaskId externalSystemTaskId) {

    }

    @Override
    public void onCancel(@NotNull ExternalSystemTaskId externalSystemTaskId) {
        Project project = externalSystemTaskId.findProject();
        if (project == null) return;

        // Unlike failure, cancel clears the flag but neither resets the StudioProject nor
        // publishes the import-failed event.
        if (externalSystemTaskId.getType() == ExternalSystemTaskType.RESOLVE_PROJECT) {
            log.info("RESOLVE_PROJECT task cancelled: " + project.getBasePath());
            StudioProject.getInstance(project).setSyncInProgress(false);
        }
    }

    /**
     * This overload is the one that sets the flag. The one-argument onStart above is empty.
     */
    @Override
    public void onStart(@NotNull ExternalSystemTaskId id, String workingDir) {
        Project project = id.findProject();
        if (project ==null) return;

        if (id.getType() == ExternalSystemTaskType.RESOLVE_PROJECT) {
            log.info("RESOLVE_PROJECT task start: " + project.getBasePath());
            // Stays true until a failure or cancel here or the data service's importFailed clears it.
            StudioProject.getInstance(project).setSyncInProgress(true);
        }
    }
}
