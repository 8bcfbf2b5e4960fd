/*
 * Marks a GUI action class as implicitly used when it has an action type and at least one XML file
 * in its use scope references it. Implicit reads and writes are never reported.
 */
package com.telsaria.studio.intellij.usages;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.PsiSearchScopeUtil;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.CommonProcessors.FindFirstProcessor;
import com.intellij.util.Query;

public class ActionTypeImplicitUsageProvider implements ImplicitUsageProvider {
   
    @Override
    public boolean isImplicitUsage(PsiElement element) {
        if (element instanceof PsiClass && CubaWindows.isGuiAction((PsiClass) element)) {
            // An action class with no action type counts as unused, even if XML references it.
            if (CubaWindows.getActionType((PsiClass) element) == null) {
                return false;
            }
            // The search scope is the element's own use scope narrowed to XML files, so references
            // from Java code do not count.
            Query<PsiReference> query = ReferencesSearch.search(new ReferencesSearch.SearchParameters(element, PsiSearchScopeUtil.restrictScopeTo(element.getUseScope(), StdFileTypes.XML), true));
            // FindFirstProcessor stops the search at the first reference, so only existence is
            // checked and the references are never counted.
            FindFirstProcessor<PsiReference> processor = new FindFirstProcessor<>();
            query.forEach(processor);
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
