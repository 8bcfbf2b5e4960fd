/*
 * Builds the search scope for a PSI element: its module together with that module's dependencies
 * and libraries, without test sources, or the project's all-scope when the element belongs to no
 * module.
 */
package com.telsaria.studio.intellij.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;

public class ScopeUtil {
    public static GlobalSearchScope compileScope(PsiElement element) {
        Module module = ModuleUtilCore.findModuleForPsiElement(element);
        if (module == null) {
            return GlobalSearchScope.allScope(element.getProject());
        }
        return module.getModuleWithDependenciesAndLibrariesScope(false);
    }
}
