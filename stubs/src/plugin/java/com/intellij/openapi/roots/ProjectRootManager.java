// Stand-in for IntelliJ's com.intellij.openapi.roots.ProjectRootManager (IDE platform, not in
// kotlin-compiler): only getInstance, the project's file index and the project's JDK. The instance
// is the project's service.
package com.intellij.openapi.roots;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProjectRootManager {
    public static ProjectRootManager getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, ProjectRootManager.class);
    }

    @NotNull
    public abstract ProjectFileIndex getFileIndex();

    @Nullable
    public abstract Sdk getProjectSdk();
}
