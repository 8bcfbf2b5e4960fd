// Stand-in for IntelliJ's com.intellij.psi.search.GlobalSearchScopes (IDE platform, not in
// kotlin-compiler): only what the callers use: the files under a directory, and the project's
// production scope (as GlobalSearchScopesCore gives it).
package com.intellij.psi.search;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;

import org.jetbrains.annotations.NotNull;

public final class GlobalSearchScopes {
    private GlobalSearchScopes() {
    }

    @NotNull
    public static GlobalSearchScope projectProductionScope(@NotNull Project project) {
        return GlobalSearchScopesCore.projectProductionScope(project);
    }

    @NotNull
    public static GlobalSearchScope directoryScope(@NotNull PsiDirectory directory, boolean withSubdirectories) {
        VirtualFile dir = directory.getVirtualFile();
        return new GlobalSearchScope(directory.getProject()) {
            @Override
            public boolean contains(@NotNull VirtualFile file) {
                return withSubdirectories
                        ? VfsUtilCore.isAncestor(dir, file, false)
                        : dir.equals(file.getParent());
            }

            @Override
            public boolean isSearchInModuleContent(@NotNull Module aModule) {
                return true;
            }

            @Override
            public boolean isSearchInLibraries() {
                return false;
            }
        };
    }
}
