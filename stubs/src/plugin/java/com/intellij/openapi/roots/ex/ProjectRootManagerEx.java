// Stand-in for IntelliJ's com.intellij.openapi.roots.ex.ProjectRootManagerEx (IDE platform, not in
// kotlin-compiler): the project's root manager as the callers use it to announce a roots change.
// The instance is the project's ProjectRootManager service.
package com.intellij.openapi.roots.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;

import org.jetbrains.annotations.NotNull;

public abstract class ProjectRootManagerEx extends ProjectRootManager {
    public static ProjectRootManagerEx getInstanceEx(@NotNull Project project) {
        return (ProjectRootManagerEx) getInstance(project);
    }

    public abstract void makeRootsChange(@NotNull Runnable runnable, boolean fileTypes, boolean fireEvents);
}
