/*
 * Marks screen controller classes that inherit, directly or indirectly, from the StandardEditor
 * class as implicitly used, so the IDE does not report them as unused; reads and writes are never
 * reported as implicit.
 */
package com.telsaria.studio.intellij.usages;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;

public class CubaEditorImplicitUsageProvider implements ImplicitUsageProvider {
    @Override
    public boolean isImplicitUsage(PsiElement element) {
        if (!(element instanceof PsiClass)) {
            return false;
        }
        if (!CubaWindows.isScreenController(element)) {
            return false;
        }
        JavaPsiFacade psiFacade = JavaPsiFacade.getInstance(element.getProject());
        // Looked up in the all-project scope, libraries included; if the class cannot be resolved
        // the answer is false. isInheritor with deep=true also accepts indirect subclasses.
        PsiClass editorRefClass = psiFacade.findClass("com.telsaria.cuba.gui.screen.StandardEditor", GlobalSearchScope.allScope(element.getProject()));
        return editorRefClass != null && ((PsiClass) element).isInheritor(editorRefClass, true);
    }

    @Override
    public boolean isImplicitRead(PsiElement element) {
        return false;
    }

    @Override
    public boolean isImplicitWrite(PsiElement element) {
        return false;
    }
}
