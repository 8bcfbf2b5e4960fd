/*
 * Chooses where a search should look for a PSI element. An element in no module gets the whole
 * project. Otherwise it gets its module with dependencies and libraries. Test scope is included
 * when the element's file is a test source.
 */
package com.telsaria.studio.backend.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.roots.TestSourcesFilter;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;

public class CubaScopeUtils {
    public static GlobalSearchScope getOptimalSearchScope(@NotNull PsiElement context) {
        final Module module=ModuleUtil.findModuleForPsiElement(context);
        if (module==null) return GlobalSearchScope.allScope(context.getProject());
        // getOriginalFile maps a copy of the file back to its source, so the test-source check
        // sees the real file.
        VirtualFile vf=context.getContainingFile().getOriginalFile().getVirtualFile();
        // Without a virtual file the test-source check cannot run, so the wider scope that
        // includes tests is used.
        if (vf==null) return module.getModuleWithDependenciesAndLibrariesScope(true);
        if (TestSourcesFilter.isTestSources(vf, context.getProject())) {
            return module.getModuleWithDependenciesAndLibrariesScope(true);
        }
        else {
            return module.getModuleWithDependenciesAndLibrariesScope(false);
        }
    }
}
