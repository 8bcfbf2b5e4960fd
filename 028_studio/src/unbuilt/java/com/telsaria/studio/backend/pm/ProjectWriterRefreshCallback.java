/*
 * Refresh callback that, after an external project refresh succeeds with data, imports that data
 * into the writer's IDE project and then starts the stored Gradle task through the writer's Gradle
 * runner.
 */
package com.telsaria.studio.backend.pm;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback;
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager;

import org.jetbrains.annotations.Nullable;

class ProjectWriterRefreshCallback implements ExternalProjectRefreshCallback {
    final String task;
    final ProjectWriter projectWriter;

    ProjectWriterRefreshCallback(ProjectWriter projectWriter, String task) {
        this.projectWriter = projectWriter;
        this.task = task;
    }

    @Override
    public void onSuccess(@Nullable DataNode<ProjectData> externalProject) {
        // A null result imports nothing, and the task is not run.
        if (externalProject == null)
            return;
        ProjectDataManager service = ServiceManager.getService(ProjectDataManager.class);
        service.importData(externalProject, projectWriter.project, false);
        // The task starts only after importData has been called.
        projectWriter.gradleRunner.runGradleTask(task);
    }
}
