/*
 * Finds uses of a GUI action class by its action type. When the searched element is a class that
 * CubaWindows reports as a GUI action, its action type string is passed to the search optimizer as
 * a word to look up, tied to that class.
 */
package com.telsaria.studio.intellij.reference

import com.telsaria.studio.backend.metadata.CubaWindows
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.fileTypes.StdFileTypes
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiReference
import com.intellij.psi.search.PsiSearchScopeUtil
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.util.Processor
import com.intellij.util.QueryExecutor
import org.jetbrains.uast.UClass
import org.jetbrains.uast.toUElement

class ActionTypeSearcher : QueryExecutor<PsiReference, ReferencesSearch.SearchParameters> {
    override fun execute(queryParameters: ReferencesSearch.SearchParameters, consumer: Processor<in PsiReference>): Boolean =
        ApplicationManager.getApplication().runReadAction(Computable {
            queryParameters.elementToSearch.toUElement().let {
                if(it is UClass) {
                    val psi = it.javaPsi
                    ReadAction.compute<String?, Throwable> {
                        if(CubaWindows.isGuiAction(psi))
                            CubaWindows.getActionType(psi)
                        else null
                    }?.let {
                        // Only XML files within the query's effective scope are searched, and the
                        // true argument makes the word match case-sensitive.
                        val scope = PsiSearchScopeUtil.restrictScopeTo(queryParameters.effectiveSearchScope, StdFileTypes.XML)
                        queryParameters.optimizer.searchWord(it, scope, true, psi)
                    }
                }
            }
            // This is always true, because results come through the optimizer and not the
            // consumer, so other searchers keep running.
            true
        })
}
