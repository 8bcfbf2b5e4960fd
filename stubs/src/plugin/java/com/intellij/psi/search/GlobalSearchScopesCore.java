// Stand-in for IntelliJ's com.intellij.psi.search.GlobalSearchScopesCore (IDE platform, not in
// kotlin-compiler): only the scopes the callers use. Test sources are the test source folders of
// the project's modules; production is the project's scope without them.
package com.intellij.psi.search;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class GlobalSearchScopesCore {
    @NotNull
    public static GlobalSearchScope projectProductionScope(@NotNull Project project) {
        return GlobalSearchScope.projectScope(project).intersectWith(GlobalSearchScope.notScope(projectTestScope(project)));
    }

    @NotNull
    public static GlobalSearchScope projectTestScope(@NotNull Project project) {
        List<VirtualFile> testRoots = new ArrayList<>();
        for (Module module : ModuleManager.getInstance(project).getModules()) {
            for (ContentEntry entry : ModuleRootManager.getInstance(module).getContentEntries()) {
                for (SourceFolder folder : entry.getSourceFolders()) {
                    VirtualFile file = folder.getFile();
                    if (folder.isTestSource() && file != null) {
                        testRoots.add(file);
                    }
                }
            }
        }
        return directoriesScope(project, true, testRoots.toArray(VirtualFile.EMPTY_ARRAY));
    }

    /** The files of the directory (with withSubdirectories, of its sub-directories too). */
    @NotNull
    public static GlobalSearchScope directoryScope(@NotNull PsiDirectory directory, boolean withSubdirectories) {
        return directoriesScope(directory.getProject(), withSubdirectories, directory.getVirtualFile());
    }

    @NotNull
    public static GlobalSearchScope directoriesScope(@NotNull Project project, boolean withSubdirectories,
                                                     @NotNull VirtualFile... directories) {
        return new DirectoriesScope(project, withSubdirectories, directories);
    }

    private static class DirectoriesScope extends GlobalSearchScope {
        private final boolean withSubdirectories;
        private final VirtualFile[] directories;

        DirectoriesScope(Project project, boolean withSubdirectories, VirtualFile[] directories) {
            super(project);
            this.withSubdirectories = withSubdirectories;
            this.directories = directories;
        }

        @Override
        public boolean contains(@NotNull VirtualFile file) {
            for (VirtualFile directory : directories) {
                if (withSubdirectories ? VfsUtilCore.isAncestor(directory, file, false) : directory.equals(file.getParent())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isSearchInModuleContent(@NotNull Module aModule) {
            return true;
        }

        @Override
        public boolean isSearchInLibraries() {
            return false;
        }
    }
}
