// Stand-in for IntelliJ's com.intellij.ide.impl.ProjectUtil (not in kotlin-compiler): the open
// projects (ProjectManager's), closing one (it is disposed), and opening another, which the host
// (one project per run) does not do: null, as a failed open.
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProjectUtil {
    private ProjectUtil() {
    }

    @NotNull
    public static Project[] getOpenProjects() {
        ProjectManager manager = ProjectManager.getInstance();
        return manager == null ? new Project[0] : manager.getOpenProjects();
    }

    public static boolean closeAndDispose(@NotNull Project project) {
        if (!project.isDisposed()) {
            Disposer.dispose(project);
        }
        return true;
    }

    @Nullable
    public static Project openOrImport(@NotNull String path, @Nullable Project projectToClose, boolean forceOpenInNewFrame) {
        return null;
    }
}
