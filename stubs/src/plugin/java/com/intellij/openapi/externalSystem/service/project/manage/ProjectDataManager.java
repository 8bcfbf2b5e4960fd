// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.service.project.manage.ProjectDataManager
// (external-system API, not in kotlin-compiler): imports the nodes of refreshed project data into
// the IDE project. The instance is the application's service.
package com.intellij.openapi.externalSystem.service.project.manage;

import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.project.Project;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface ProjectDataManager {
    void importData(@NotNull Collection<? extends DataNode<?>> nodes, @NotNull Project project, boolean synchronous);
}
