/*
 * Builds a search scope for an element: its module with dependencies and libraries, without tests.
 * When the element belongs to no module, the whole project's all-scope is used instead.
 */
package com.telsaria.studio.intellij.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;

public class ScopeUtil {

  public static GlobalSearchScope compileScope(PsiElement element) {
    Module module = ModuleUtilCore.findModuleForPsiElement(element);
    return module == null ? GlobalSearchScope.allScope(element.getProject()) : module.getModuleWithDependenciesAndLibrariesScope(false);
  }

}
