/*
 * Tracks Gradle project-resolve tasks for an open project and keeps the Studio project's sync flag
 * in step with them. Start sets the flag and has the sync manager save Gradle file CRCs. Failure
 * clears the flag, resets the Studio project and later publishes an import-failed event on the
 * project's message bus. Cancel only clears the flag, end only logs, and the other callbacks do
 * nothing.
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
import com.intellij.util.messages.MessageBus;

import org.jetbrains.annotations.NotNull;

/**
 * Project sync state listener. In onStart saves Gradle files CRC, in onFailure resets the project state
 * and notifies about the failed import.
 */
public class CubaExternalTaskListener implements ExternalSystemTaskNotificationListener {
    /**
     * One logger shared by all listener instances.
     */
    private static Logger log = Logger.getInstance(CubaExternalTaskListener.class);

    public void onStart(@NotNull ExternalSystemTaskId externalSystemTaskId, String workingDir) {
        Project project = externalSystemTaskId.findProject();

        // Events for tasks whose project cannot be found, and every task type other than
        // RESOLVE_PROJECT, are ignored.
        if (project != null && externalSystemTaskId.getType() == ExternalSystemTaskType.RESOLVE_PROJECT) {
            log.info("RESOLVE_PROJECT task start: " + project.getBasePath());
            StudioProject studioProject = StudioProject.getInstance(project);
            // The flag is raised before the CRCs are saved.
            studioProject.setSyncInProgress(true);
            CubaProjectSyncManager.getInstance(project).saveGradleFilesCRC();

        }
    }

    @Override
    public void onQueued(@NotNull ExternalSystemTaskId externalSystemTaskId, String workingDir) {

    }

    /**
     * Only logs; the sync flag is not cleared here.
     */
    public void onEnd(@NotNull ExternalSystemTaskId externalSystemTaskId) {
        Project project = externalSystemTaskId.findProject();

        if (project != null && externalSystemTaskId.getType() == ExternalSystemTaskType.RESOLVE_PROJECT) {
            log.info("RESOLVE_PROJECT task end: " + project.getBasePath());
        }
    }

    public void onFailure(@NotNull ExternalSystemTaskId externalSystemTaskId, @NotNull Exception e) {
        Project project = externalSystemTaskId.findProject();
        if (project != null && externalSystemTaskId.getType() == ExternalSystemTaskType.RESOLVE_PROJECT) {
            log.info("RESOLVE_PROJECT task failed: " + project.getBasePath());
            StudioProject studioProject = StudioProject.getInstance(project);
            // The flag is cleared and the state reset before the notification is queued, so
            // subscribers see the reset project.
            studioProject.setSyncInProgress(false);
            studioProject.reset();

            // invokeLater runs the publish on the UI thread. The expiry condition drops it if the
            // project is closed or disposed first, so nothing is sent on a dead bus.
            ApplicationManager.getApplication().invokeLater(() -> {
                MessageBus messageBus = project.getMessageBus();
                // syncPublisher returns a proxy that calls every subscriber of the topic directly.
                ProjectDataImportFailedListener multicaster = messageBus.syncPublisher(ProjectDataImportFailedListener.PROJECT_DATA_IMPORT_FAILED_TOPIC);
                multicaster.projectImportFailed();
            },  ignored -> !project.isOpen() || project.isDisposed());
        }


    }

    public void onStart(@NotNull ExternalSystemTaskId externalSystemTaskId) {
    }

    public void onStatusChange(@NotNull ExternalSystemTaskNotificationEvent externalSystemTaskNotificationEvent) {
    }

    public void onTaskOutput(@NotNull ExternalSystemTaskId externalSystemTaskId, @NotNull String text, boolean stdOut) {
    }

    public void onSuccess(@NotNull ExternalSystemTaskId externalSystemTaskId) {

    }

    public void beforeCancel(@NotNull ExternalSystemTaskId externalSystemTaskId) {
    }

    /**
     * On cancellation only the flag is cleared; unlike failure, there is no reset and no
     * notification.
     */
    public void onCancel(@NotNull ExternalSystemTaskId externalSystemTaskId) {
        Project project = externalSystemTaskId.findProject();
        if (project != null && externalSystemTaskId.getType() == ExternalSystemTaskType.RESOLVE_PROJECT) {
            StudioProject.getInstance(project).setSyncInProgress(false);
        }
    }
}
