// Stand-in for IntelliJ's com.intellij.openapi.roots.TestSourcesFilter (IDE platform, not in
// kotlin-compiler): whether a file lies under a test source folder of one of the project's modules,
// read from the modules' content entries.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class TestSourcesFilter {
    public static boolean isTestSources(@NotNull VirtualFile file, @NotNull Project project) {
        for (Module module : ModuleManager.getInstance(project).getModules()) {
            for (ContentEntry entry : ModuleRootManager.getInstance(module).getContentEntries()) {
                for (SourceFolder folder : entry.getSourceFolders()) {
                    VirtualFile root = folder.getFile();
                    if (folder.isTestSource() && root != null && VfsUtilCore.isAncestor(root, file, false)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
