// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.service.project.ProjectDataManager
// (external-system API, not in kotlin-compiler): imports refreshed project data into the IDE
// project. The instance is the application's service.
package com.intellij.openapi.externalSystem.service.project;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public interface ProjectDataManager {
    static ProjectDataManager getInstance() {
        return ServiceManager.getService(ProjectDataManager.class);
    }

    <T> void importData(@NotNull DataNode<T> node, @NotNull Project project, boolean synchronous);
}
