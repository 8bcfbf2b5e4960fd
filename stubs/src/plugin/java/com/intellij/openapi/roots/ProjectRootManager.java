// Stand-in for IntelliJ's com.intellij.openapi.roots.ProjectRootManager (IDE platform, not in
// kotlin-compiler): only getInstance and the project's file index. The instance is the project's
// service.
package com.intellij.openapi.roots;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public abstract class ProjectRootManager {
    public static ProjectRootManager getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, ProjectRootManager.class);
    }

    @NotNull
    public abstract ProjectFileIndex getFileIndex();
}
