/*
 * Chooses the search scope to use for lookups made from a PSI element. An element with no module
 * gets the whole project. Production source files get their module with its dependencies and
 * libraries, excluding tests. Test sources, files outside any source root, and elements without a
 * backing file get the same scope with tests included.
 */
package com.telsaria.studio.backend.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.roots.impl.ProjectFileIndexImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;

public class CubaScopeUtils {

    public static GlobalSearchScope getOptimalSearchScope(@NotNull final PsiElement context) {
        final Module contextModule = ModuleUtil.findModuleForPsiElement(context);
        if (contextModule == null) {
            return GlobalSearchScope.allScope(context.getProject());
        }
        // Taking the original file maps an in-memory copy back to the file on disk, which has the
        // virtual file.
        final VirtualFile vFile = context.getContainingFile().getOriginalFile().getVirtualFile();
        if (vFile == null) {
            return contextModule.getModuleWithDependenciesAndLibrariesScope(true);
        }
        final ProjectFileIndex index = ProjectRootManager.getInstance(contextModule.getProject()).getFileIndex();
        // The implementation class is needed to reach getInfoForFileOrDirectory, which gives the
        // source folder the file sits in.
        final ProjectFileIndexImpl projectFileIndex = (ProjectFileIndexImpl) index;
        final SourceFolder sourceRootFolder = projectFileIndex.getInfoForFileOrDirectory(vFile).getSourceRootFolder();
        if (sourceRootFolder == null || sourceRootFolder.isTestSource()) {
            return contextModule.getModuleWithDependenciesAndLibrariesScope(true);
        }
        return contextModule.getModuleWithDependenciesAndLibrariesScope(false);
    }

}
