/*
 * Reference search parameters over the given scope, with ignoreAccessScope false, so the element's
 * own use scope still narrows the search.
 */
package com.telsaria.studio.intellij.hotdeploy

import com.intellij.psi.PsiElement
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.searches.ReferencesSearch

class HotDeployReferenceSearchParameters(elementToSearch: PsiElement,
                                         scope: SearchScope)
    : ReferencesSearch.SearchParameters(elementToSearch, scope, false)
