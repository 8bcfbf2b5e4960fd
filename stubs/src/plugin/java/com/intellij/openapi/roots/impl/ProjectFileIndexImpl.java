// Stand-in for IntelliJ's com.intellij.openapi.roots.impl.ProjectFileIndexImpl (not in kotlin-compiler):
// the project file index over the host's modules: a file belongs to the module whose content root
// holds it (the innermost such root), and lies in the innermost source folder that holds it; the modules record no libraries,
// so a file has no order entries.
package com.intellij.openapi.roots.impl;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectFileIndexImpl implements ProjectFileIndex {
    private final Project project;

    public ProjectFileIndexImpl(@NotNull Project project) {
        this.project = project;
    }

    @Nullable
    @Override
    public Module getModuleForFile(@NotNull VirtualFile file) {
        // as the IDE's index: of nested content roots (a Gradle module's root and its source sets'), the innermost one's module holds the file
        Module found = null;
        VirtualFile foundRoot = null;
        for (Module module : ModuleManager.getInstance(project).getModules()) {
            for (VirtualFile root : ModuleRootManager.getInstance(module).getContentRoots()) {
                if (VfsUtilCore.isAncestor(root, file, false) && (foundRoot == null || VfsUtilCore.isAncestor(foundRoot, root, true))) {
                    found = module;
                    foundRoot = root;
                }
            }
        }
        return found;
    }

    @NotNull
    @Override
    public List<OrderEntry> getOrderEntriesForFile(@NotNull VirtualFile file) {
        return Collections.emptyList();
    }

    @NotNull
    public DirectoryInfo getInfoForFileOrDirectory(@NotNull VirtualFile file) {
        SourceFolder innermost = null;
        Module module = getModuleForFile(file);
        if (module != null) {
            for (ContentEntry entry : ModuleRootManager.getInstance(module).getContentEntries()) {
                for (SourceFolder folder : entry.getSourceFolders()) {
                    VirtualFile root = folder.getFile();
                    if (root != null && VfsUtilCore.isAncestor(root, file, false)
                            && (innermost == null || VfsUtilCore.isAncestor(innermost.getFile(), root, true))) {
                        innermost = folder;
                    }
                }
            }
        }
        return new DirectoryInfo(innermost);
    }
}
