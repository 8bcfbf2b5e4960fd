/*
 * Resolves a string in an injection host to every bean class registered under the given name, as
 * one reference that can point at several classes. Matches from BeanSearch are collected into a
 * list and wrapped as resolve results.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.intellij.indexing.bean.BeanSearch
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElementResolveResult
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiPolyVariantReferenceBase
import com.intellij.psi.ResolveResult
import com.intellij.psi.search.GlobalSearchScopeUtil
import com.intellij.util.CommonProcessors

internal class BeanReference(psiElement: PsiLanguageInjectionHost, val beanName: String)
    : PsiPolyVariantReferenceBase<PsiLanguageInjectionHost>(psiElement) {
    override fun multiResolve(incompleteCode: Boolean): Array<ResolveResult> {
        val project = element.project
        val found = ArrayList<PsiClass>()
        // The processor adds each class the search hands it to found; with no matches the result
        // array is empty.
        val processor = CommonProcessors.CollectProcessor<PsiClass>(found)
        // The element's use scope is turned into a global scope so the search covers only where
        // the element is visible.
        BeanSearch.getInstance(project).walkBeanClassesWithName(
                GlobalSearchScopeUtil.toGlobalSearchScope(element.useScope, project),
                beanName, processor)
        return PsiElementResolveResult.createResults(found)
    }

}
