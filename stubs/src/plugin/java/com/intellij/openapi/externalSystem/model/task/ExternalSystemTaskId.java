// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId (not in
// kotlin-compiler): an external-system task: its kind and the project it runs for, found among the
// open projects by the project's location hash.
package com.intellij.openapi.externalSystem.model.task;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExternalSystemTaskId {
    private final ExternalSystemTaskType type;
    private final String projectId;

    public ExternalSystemTaskId(@NotNull ExternalSystemTaskType type, @NotNull Project project) {
        this.type = type;
        this.projectId = project.getLocationHash();
    }

    @NotNull
    public ExternalSystemTaskType getType() {
        return type;
    }

    @Nullable
    public Project findProject() {
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            if (projectId.equals(project.getLocationHash())) {
                return project;
            }
        }
        return null;
    }
}
