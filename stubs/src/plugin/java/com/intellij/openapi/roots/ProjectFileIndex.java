// Stand-in for IntelliJ's com.intellij.openapi.roots.ProjectFileIndex (IDE platform, not in
// kotlin-compiler): only the members the callers use. The instance is the project's service.
package com.intellij.openapi.roots;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface ProjectFileIndex {
    static ProjectFileIndex getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, ProjectFileIndex.class);
    }

    @Nullable
    Module getModuleForFile(@NotNull VirtualFile file);

    @NotNull
    List<OrderEntry> getOrderEntriesForFile(@NotNull VirtualFile file);
}
