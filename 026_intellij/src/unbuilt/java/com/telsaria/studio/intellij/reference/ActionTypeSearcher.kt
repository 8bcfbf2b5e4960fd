/*
 * Finds XML references to action classes. If the metadata helper marks the searched class as a GUI
 * action, this takes its action type string. It then queues a case-sensitive word search for that
 * string in the XML files within the search scope, with the class as the target.
 */
package com.telsaria.studio.intellij.reference

import com.telsaria.studio.backend.metadata.CubaWindows
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileTypes.StdFileTypes
import com.intellij.psi.PsiReference
import com.intellij.psi.search.PsiSearchScopeUtil
import com.intellij.psi.search.searches.ReferencesSearch.SearchParameters
import com.intellij.util.Processor
import com.intellij.util.QueryExecutor
import org.jetbrains.uast.UClass
import org.jetbrains.uast.toUElement

/**
 * Implements searching references to legacy Cuba action classes with their XML registrations
 */
class ActionTypeSearcher : QueryExecutor<PsiReference, SearchParameters> {

    override fun execute(queryParameters: SearchParameters, consumer: Processor<in PsiReference>) = runReadAction {
        // An element with no UAST class form ends this executor and returns true, so the overall
        // search is not stopped.
        val uClass = queryParameters.elementToSearch.navigationElement.toUElement() as? UClass
                ?: return@runReadAction true

        val clazz = uClass.javaPsi

        // check that it is an action
        val actionType = ReadAction.compute<String?, RuntimeException> {
            // Any class that is not an action yields null, and the elvis below then returns true.
            if (CubaWindows.isGuiAction(clazz)) CubaWindows.getActionType(clazz) else null
        } ?: return@runReadAction true

        // Limits the effective scope to XML files only.
        val scope = PsiSearchScopeUtil.restrictScopeTo(queryParameters.effectiveSearchScope, StdFileTypes.XML)

        // The word search is queued on the optimizer, with the class as its target, and is run
        // later by the platform's search machinery.
        queryParameters.optimizer.searchWord(actionType, scope, true, clazz)

        return@runReadAction true
    }

}
