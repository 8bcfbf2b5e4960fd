/*
 * Callback for an external-system project refresh. When the refreshed project data arrives, it
 * imports that data into the IDE project owned by the given ProjectWriter. It then runs the stored
 * task through that writer's Gradle runner.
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
    
    ProjectWriterRefreshCallback (ProjectWriter projectWriter, String task) {
        this.projectWriter = projectWriter;
        this.task = task;
    }
    
    @Override
    public void onSuccess(@Nullable DataNode<ProjectData> projectData) {
        // A null result means there is nothing to import, so the task is not run either.
        if (projectData == null) {
            return;
        }
        ProjectDataManager projectDataManager = ServiceManager.getService(ProjectDataManager.class);
        projectDataManager.importData(projectData, projectWriter.project, true);

        projectWriter.gradleRunner.runGradleTask(task);
    }
}
