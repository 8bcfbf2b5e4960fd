/*
 * Marks GUI action classes that declare an action type as used when some XML file refers to them,
 * so they are not reported as unused. Only isImplicitUsage can return true.
 */
package com.telsaria.studio.intellij.usages;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.PsiSearchScopeUtil;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.CommonProcessors;

public class ActionTypeImplicitUsageProvider implements ImplicitUsageProvider {
    @Override
    public boolean isImplicitUsage(PsiElement element) {
        if (element instanceof PsiClass && CubaWindows.isGuiAction((PsiClass) element)) {
            // Action classes without an action type are not considered.
            if (CubaWindows.getActionType((PsiClass) element) == null) {
                return false;
            }

            // The search covers only XML files within the class's use scope.
            ReferencesSearch.SearchParameters searchParameters =
                    new ReferencesSearch.SearchParameters(element,
                            PsiSearchScopeUtil.restrictScopeTo(element.getUseScope(), StdFileTypes.XML), true);
            // The processor stops the search at the first reference, so the cost does not grow
            // with the number of references.
            CommonProcessors.FindFirstProcessor processor = new CommonProcessors.FindFirstProcessor();
            ReferencesSearch.search(searchParameters).forEach(processor);
            return processor.isFound();
        }
        return false;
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
